/*
 * Checks with Robolectric what MainApplication and MainActivity set up. The application is
 * expected to create both notification channels with the listed importance, vibration, ringtone
 * sound and audio usage. It is also expected to register the native modules in the listed order in
 * the stub React host. The main screen must load the cipher component and clear notifications
 * already shown, both on creation and on every later resume.
 */
package com.lorrivel

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Also the README's start: what the started app shows is printed.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  /**
   * Looked up on each access, from the application that Robolectric creates anew for each test.
   */
  private val nm get() = app.getSystemService(NotificationManager::class.java)

  @Test
  fun appStartCreatesChannelsAndTheHostsModules() {
    val messages = nm.getNotificationChannel("messages")
    assertEquals("Nachrichten", messages.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
    assertTrue(messages.shouldVibrate() && messages.canShowBadge())
    val calls = nm.getNotificationChannel("calls")
    assertEquals("Anrufe", calls.name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.importance)
    assertTrue(calls.shouldVibrate())
    // Off and on times alternate in milliseconds: no initial delay, then three 800 ms pulses
    // separated by 600 ms pauses.
    assertArrayEquals(longArrayOf(0, 800, 600, 800, 600, 800), calls.vibrationPattern)
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), calls.sound)
    assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, calls.audioAttributes.usage)

    val modules = app.reactHost.modules.keys.toList()
    // The host keys modules by name in package order, so this list also pins the order in which
    // their packages are registered.
    assertEquals(listOf("QrScanner", "BackupFile", "SecureClipboard", "Photo", "CallAudio"), modules)
    println("Modules: $modules")
    println("Channels: " + nm.notificationChannels.map { "${it.id} (${it.name})" })
  }

  @Test
  fun mainScreenStartsCipherAndClearsNotificationsOnResume() {
    val note = Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.ic_dialog_info).build()
    nm.notify(1, note)
    // setup runs create, start and resume, so the notification posted beforehand must already be
    // gone.
    val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("cipher", app.reactHost.mainComponent)
    assertTrue(nm.activeNotifications.isEmpty())
    nm.notify(2, note)
    // A notification posted while the screen shows is cleared again by the next pause and resume.
    screen.pause().resume()
    assertTrue(nm.activeNotifications.isEmpty())
    println("Main component: ${app.reactHost.mainComponent}")
  }
}
