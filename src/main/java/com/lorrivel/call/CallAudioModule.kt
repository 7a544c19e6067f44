/*
 * Exposes call audio to JavaScript as the module "CallAudio", keeping its state in three fields.
 * Those fields are the playing ringtone, the ringback tone generator and the proximity wake lock.
 * ring and ringback each call stopRing first, so only one alert plays at a time. start switches
 * audio to communication mode and takes the wake lock, speaker toggles the lock, and stop undoes
 * both.
 */
package com.lorrivel.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Audio für Anrufe: Klingelton und Vibration für eingehende Anrufe, Freizeichen für den Anrufer,
// Lautsprechersteuerung und ein Näherungssensor-Wakelock, der den Bildschirm am Ohr abschaltet.
class CallAudioModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  /**
   * Null whenever no lock is held by this module; speaker(true) and stop reset it.
   */
  private var proximity: PowerManager.WakeLock? = null
  private var ringtone: Ringtone? = null
  private var tone: ToneGenerator? = null

  override fun getName(): String = "CallAudio"

  private val audio: AudioManager
    get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  // Eingehender Anruf ⟶ Systemklingelton + Vibration.
  @ReactMethod
  fun ring() {
    // Stops any earlier ringtone, tone or vibration first, so a repeated ring never leaves an old
    // ringtone playing after its reference is overwritten.
    stopRing()
    // Any failure while getting or playing the ringtone is swallowed, so vibration still starts.
    try {
      ringtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        ?.also{
          it.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build()
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Looping is available only from API 28; on older versions the ringtone plays once.
            it.isLooping = true
          }
          it.play()
        }
    } catch (_: Exception) {}
    val vib = vibrator() ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Repeat index 0 loops the whole waveform: 0 ms wait, 800 ms vibration, 600 ms pause, until
      // stopRing cancels it. Below API 26 there is no vibration.
      vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
    }
  }

  // Freizeichen für den Anrufer, solange der Angerufene noch nicht abnimmt.
  @ReactMethod
  fun ringback() {
    stopRing()
    try {
      // ToneGenerator volume runs from 0 to 100. The tone keeps sounding until stopRing stops and
      // releases it.
      tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) }
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun stopRing() {
    ringtone?.stop()
    ringtone = null
    tone?.stopTone()
    tone?.release()
    tone = null
    vibrator()?.cancel()
  }

  @ReactMethod
  fun start() {
    // Communication mode sends call audio to the earpiece, not the loudspeaker.
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    audio.isSpeakerphoneOn = false
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    // The null check keeps repeated start calls from taking a second lock. The timeout is 4 × 60 ×
    // 60 × 1000 = 14,400,000 ms, so the lock is freed after four hours.
    if (proximity == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
      proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "thalixcrypt:call")
        .also { it.acquire(4 * 60 * 60 * 1000L) }
    }
  }

  @ReactMethod
  fun speaker(on: Boolean) {
    audio.isSpeakerphoneOn = on
    // Lautsprecher an: Näherungssensor-Sperre freigeben; Lautsprecher aus: wieder anfordern.
    val wl = proximity
    if (on) {
      // isHeld guards against the timeout having freed the lock, because releasing an unheld lock
      // throws.
      if (wl != null && wl.isHeld) {
        wl.release()
      }
      proximity = null
    } else if (wl == null) {
      // start also sets communication mode again and takes a new lock.
      start()
    }
  }

  @ReactMethod
  fun stop() {
    stopRing()
    audio.isSpeakerphoneOn = false
    audio.mode = AudioManager.MODE_NORMAL
    val wl = proximity
    if (wl != null && wl.isHeld) {
      wl.release()
    }
    proximity = null
  }

  private fun vibrator(): Vibrator? = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
}
