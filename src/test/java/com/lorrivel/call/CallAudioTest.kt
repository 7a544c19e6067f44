/*
 * Calls CallAudioModule directly, as JavaScript would, and checks the results against
 * Robolectric's vibrator, tone generator, audio manager and power manager. The first test checks
 * that ring vibrates with a looping pattern until stopRing, and that ringback plays the
 * supervisory ringtone. The second checks that start switches to communication mode and takes a
 * proximity wake lock only where that level is supported. It also checks that the speaker drops
 * the lock and turning it off takes it again, and that stop restores normal mode and releases the
 * lock.
 */
package com.lorrivel.call

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.PowerManager
import android.os.Vibrator
import com.lorrivel.app
import com.lorrivel.module
import com.lorrivel.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class CallAudioTest {

  @Test
  fun ringRingbackAndStopRing() {
    startMain()
    val call = module<CallAudioModule>("CallAudio")
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    call.ring()
    assertTrue(vibrator.isVibrating)
    // A repeat index of 0 loops the pattern from its start until it is cancelled.
    assertEquals(0, vibrator.repeat)
    call.stopRing()
    assertFalse(vibrator.isVibrating)
    call.ringback()
    // getPlayedTones collects every tone played in the run; last is the one ringback just started.
    assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().last().type())
  }

  @Test
  fun startSpeakerAndStopTakeAndReleaseTheProximityLock() {
    startMain()
    val call = module<CallAudioModule>("CallAudio")
    val audio = app.getSystemService(AudioManager::class.java)
    val power = app.getSystemService(PowerManager::class.java)
    call.start()
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertFalse(audio.isSpeakerphoneOn)
    // Where the level is not supported, no lock is taken.
    assertNull(ShadowPowerManager.getLatestWakeLock())
    call.stop()
    // Robolectric reports this level as unsupported by default, so support is switched on only
    // before the second start.
    shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    call.start()
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    call.speaker(true)
    assertTrue(audio.isSpeakerphoneOn)
    assertFalse(lock.isHeld)
    call.speaker(false)
    assertFalse(audio.isSpeakerphoneOn)
    // The latest lock is looked up again after speaker(false), so the check holds whether the
    // module reacquires the old lock or creates another.
    val again = ShadowPowerManager.getLatestWakeLock()
    assertTrue(again.isHeld)
    call.stop()
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertFalse(again.isHeld)
  }
}
