/*
 * Starts the React Native runtime for the process and registers the notification channels. The
 * React host is built from the autolinked packages plus the four in-app packages for QR scanning,
 * files, photos and calls. Notifications posted on the "messages" and "calls" ids take their
 * importance, sound and vibration from the channels set up here.
 */
package com.lorrivel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.lorrivel.call.CallPackage
import com.lorrivel.files.FilesPackage
import com.lorrivel.photo.PhotoPackage
import com.lorrivel.qr.QrScannerPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host and all package instances are created only on first access to reactHost, not
   * when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(applicationContext, buildList {
      addAll(PackageList(this@MainApplication).packages)
      add(QrScannerPackage())
      add(FilesPackage())
      add(PhotoPackage())
      add(CallPackage())
    })
  }

  override fun onCreate() {
    super.onCreate()
    // Loads React Native during process start, before any activity asks for the host.
    loadReactNative(this)
    createNotificationChannels()
  }

  // Benachrichtigungskanäle für Nachrichten und Anrufe (erst ab Android 8 nötig).
  private fun createNotificationChannels() {
    // Channels exist only from API 26; older versions skip this method and show notifications
    // without channels.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val nm = getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
      "messages",
      "Nachrichten",
      NotificationManager.IMPORTANCE_HIGH
    )
    channel.description = "Neue Nachrichten und Kontaktanfragen"
    channel.enableVibration(true)
    channel.setShowBadge(true)
    // Creating a channel whose id already exists only updates its name and description, so changes
    // here to importance, sound or vibration do not reach devices where the channel was already
    // created.
    nm.createNotificationChannel(channel)

    // Eigener Kanal für Anrufe mit Klingelton und eigenem Vibrationsmuster.
    val calls = NotificationChannel(
      "calls",
      "Anrufe",
      NotificationManager.IMPORTANCE_HIGH
    )
    calls.description = "Eingehende Anrufe"
    calls.enableVibration(true)
    // The pattern alternates off and on times in ms: 0 ms wait, then three 800 ms pulses with 600
    // ms pauses between them, 3600 ms in all.
    calls.vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
    calls.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    nm.createNotificationChannel(calls)
  }
}
