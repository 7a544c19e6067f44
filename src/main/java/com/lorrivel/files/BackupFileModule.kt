/*
 * Bridges text backups between JavaScript and user-chosen documents as the module "BackupFile".
 * save and open each store their promise, launch the system picker and return. onActivityResult
 * later settles that promise. Only one request may be open at a time, and a second call is
 * rejected with "busy". The text to save waits in content until the picker returns and is cleared
 * in every outcome.
 */
package com.lorrivel.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream

// Native Datei-Brücke für Backups über den Systemwähler
// (ACTION_CREATE_DOCUMENT zum Speichern, ACTION_OPEN_DOCUMENT zum Öffnen).
@Suppress("DEPRECATION")
class BackupFileModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), ActivityEventListener {

  /**
   * Holds the single open request. It is cleared before the result is handled, so a new request
   * can start even if handling throws.
   */
  private var pending: Promise? = null
  private var content: String? = null
  /**
   * These request codes mark results as belonging to this module; results with any other code are
   * ignored.
   */
  private val reqSave = 4801
  private val reqOpen = 4802
  // Obergrenze für eingelesene Dateien (20 MiB)
  private val maxBytes = 20 * 1024 * 1024

  init {
    // Registering in init makes picker results reach onActivityResult for the module's whole
    // lifetime.
    ctx.addActivityEventListener(this)
  }

  override fun getName(): String = "BackupFile"

  // Systemwähler «Speichern unter»: der Nutzer entscheidet, ob und wohin gespeichert wird.
  @ReactMethod
  fun save(fileName: String, text: String, promise: Promise) {
    val act = ctx.currentActivity
    // Rejects without a foreground activity, or while another save or open is still waiting for
    // its result.
    if (act == null || pending != null) {
      promise.reject("busy", "gerade nicht möglich")
      return
    }
    pending = promise
    // Kept until the result arrives, because the picker returns only a target URI, not the data.
    content = text
    val i = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "text/plain"
      putExtra(Intent.EXTRA_TITLE, fileName)
    }
    act.startActivityForResult(i, reqSave)
  }

  // Systemwähler «Datei öffnen» — ein Abbruch liefert null statt eines Fehlers.
  @ReactMethod
  fun open(promise: Promise) {
    val act = ctx.currentActivity
    if (act == null || pending != null) {
      promise.reject("busy", "gerade nicht möglich")
      return
    }
    pending = promise
    val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
    }
    act.startActivityForResult(i, reqOpen)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Also returns when no request is pending, for example after the module was recreated while
    // the picker was open.
    if (requestCode != reqSave && requestCode != reqOpen) return
    val p = pending
    if (p == null) return
    pending = null
    val uri: Uri? = data?.data
    // Cancelling the picker or getting no URI resolves null for both save and open, not an error.
    if (resultCode != Activity.RESULT_OK || uri == null) {
      content = null
      p.resolve(null)
      return
    }
    try {
      if (requestCode == reqSave) {
        // Mode "wt" truncates, so a shorter backup leaves none of the old file's tail behind. A
        // null stream is rejected with "io".
        ctx.contentResolver.openOutputStream(uri, "wt")
          ?.use { it.write((content ?: "").toByteArray(Charsets.UTF_8)) }
          ?: throw IllegalStateException("Datei nicht beschreibbar")
        p.resolve(true)
      } else {
        val bytes = ctx.contentResolver.openInputStream(uri)
          ?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            while (true) {
              val n = input.read(buf)
              if (n < 0) break
              out.write(buf, 0, n)
              // Checked after each 64 KiB chunk: a file of exactly 20,971,520 bytes is accepted
              // and one byte more is rejected. At most one extra buffer, 65,536 bytes, is read
              // past the limit.
              if (out.size() > maxBytes) throw IllegalStateException("Datei zu groß")
            }
            out.toByteArray()
          }
          ?: throw IllegalStateException("Datei nicht lesbar")
        // Bytes that are not valid UTF-8 become U+FFFD rather than failing.
        p.resolve(String(bytes, Charsets.UTF_8))
      }
    } catch (e: Exception) {
      // All I/O and size errors reach JavaScript with the code "io".
      p.reject("io", e.message ?: "Fehler")
    } finally {
      content = null
    }
  }

  /**
   * New intents are not used by this module.
   */
  override fun onNewIntent(intent: Intent) {}
}
