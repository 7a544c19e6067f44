/*
 * Connects JavaScript to image picking, in-app capture, gallery export and a private file store
 * under files/media. pick and capture start an activity for result and park the promise in
 * pending. onActivityResult takes the promise back, maps the outcome to a status map and passes
 * decoding to the worker. The media methods accept only names that pass validName, and all but
 * deleteMedia run their file work on the worker.
 */
package com.lorrivel.photo

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.Executors

// Privates Bild-Modul:
//  - pick / capture: Foto -> verkleinert -> Base64 zurueck nach JS
//  - gallery: JPEG in die Telefon-Galerie
//  - media: Dateien im App-privaten Speicher (files/media) - unsichtbar
//    fuer andere Apps
class PhotoModule(private val ctx: ReactApplicationContext)
    : ReactContextBaseJavaModule(ctx), ActivityEventListener {

  private val reqPick = 4901
  private val reqCapture = 4902
  /**
   * Holds the promise of the one open pick or capture. While it is non-null, further pick and
   * capture calls are rejected.
   */
  private var pending: Promise? = null
  /**
   * A single thread, so queued tasks run one at a time in the order they were submitted.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Allows 6 to 64 letters, digits, underscores or hyphens. "note_01" passes, while "ab12" (too
   * short) and "a.jpg" (dot) fail. This also keeps "/" and ".." out of file paths.
   */
  private val validName = Regex("^[A-Za-z0-9_-]{6,64}$")

  init { ctx.addActivityEventListener(this) }

  override fun getName() = "Photo"

  private fun mediaDir() = File(ctx.filesDir, "media").also { it.mkdirs() }

  @ReactMethod
  fun pick(promise: Promise) {
    val act = ctx.currentActivity
    // A rejected call leaves pending untouched, so the request already open still resolves
    // normally.
    if (act == null || pending != null) {
      promise.reject("busy", "gerade nicht möglich"); return
    }
    pending = promise
    // Android 13 and later use the system photo picker. Older versions fall back to the document
    // picker, filtered to images.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
    } else {
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE); type = "image/*"
      }
    }
    act.startActivityForResult(intent, reqPick)
  }

  @ReactMethod
  fun capture(promise: Promise) {
    val act = ctx.currentActivity
    if (act == null || pending != null) {
      promise.reject("busy", "gerade nicht möglich"); return
    }
    pending = promise
    // eigener Kamera-Bildschirm der App - Fotos werden auch NICHT im
    // allgemeinen Kamera-Galerie-Ordner des Telefons abgelegt
    act.startActivityForResult(Intent(act, PhotoCaptureActivity::class.java), reqCapture)
  }

  override fun onActivityResult(
    activity: Activity, requestCode: Int, resultCode: Int, data: Intent?
  ) {
    if (requestCode != reqPick && requestCode != reqCapture) return
    // A result with no waiting promise is dropped. pending is cleared before any resolve, so a new
    // request can start right away.
    val promise = pending ?: return
    pending = null
    // die eigene Kamera meldet "Berechtigung fehlt" besonders
    if (resultCode == PhotoCaptureActivity.RESULT_DENIED) {
      promise.resolve(Arguments.createMap().apply { putString("status", "denied") })
      return
    }
    val capturedFile = if (requestCode == reqCapture && data != null) {
      data.getStringExtra(PhotoCaptureActivity.EXTRA_PATH)?.let { File(it) }
    } else null
    val uri: Uri? = when (requestCode) {
      reqPick -> data?.data
      reqCapture -> capturedFile?.let { Uri.fromFile(it) }
      else -> null
    }
    // Covers cancel, back press and a success with no URI. Any captured file is removed here
    // because nothing will read it.
    if (resultCode != Activity.RESULT_OK || uri == null) {
      capturedFile?.delete()
      promise.resolve(Arguments.createMap().apply { putString("status", "cancel") })
      return
    }
    // Dekodieren/Verkleinern kostet Zeit -> weg vom Bridge-Thread
    worker.execute {
      try {
        // A failure here becomes the "photo" rejection. In both outcomes, finally deletes the
        // cache file from capture.
        val shrunk = PhotoTools.shrink(ctx, uri)
        promise.resolve(Arguments.createMap().apply {
          putString("status", "ok")
          putString("data", Base64.encodeToString(shrunk.jpeg, Base64.NO_WRAP))
          putInt("width", shrunk.width)
          putInt("height", shrunk.height)
        })
      } catch (e: Exception) {
        promise.reject("photo", "Foto konnte nicht gelesen werden")
      } finally {
        capturedFile?.delete()
      }
    }
  }

  @ReactMethod
  fun saveToGallery(data: String, promise: Promise) {
    worker.execute {
      try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          promise.reject("old", "Speichern geht erst ab Android 10"); return@execute
        }
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
          put(MediaStore.Images.Media.DISPLAY_NAME,
            "thalixcrypt_${System.currentTimeMillis()}.jpg")
          put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
          put(MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + "/thalixcrypt")
          // Keeps the entry hidden from other apps while the bytes are written. It is reset to 0
          // after the stream closes.
          put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
          ?: throw IllegalStateException("kein Speicherplatz")
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("save", "Speichern fehlgeschlagen")
      }
    }
  }

  @ReactMethod
  fun writeMedia(name: String, data: String, promise: Promise) {
    // Checked before queueing, so a bad name is rejected at once without touching the disk.
    if (!validName.matches(name)) { promise.reject("name", "ungültiger Name"); return }
    worker.execute {
      try {
        // erst Temp, dann umbenennen (keine halbe Datei bei Abbruch)
        val tmp = File(mediaDir(), "$name.tmp")
        tmp.writeText(data)
        tmp.renameTo(File(mediaDir(), name))
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("write", "Speichern fehlgeschlagen")
      }
    }
  }

  @ReactMethod
  fun readMedia(name: String, promise: Promise) {
    // An invalid name resolves null, the same answer as a missing file.
    if (!validName.matches(name)) { promise.resolve(null); return }
    worker.execute {
      val file = File(mediaDir(), name)
      promise.resolve(if (file.exists()) file.readText() else null)
    }
  }

  @ReactMethod
  fun deleteMedia(name: String, promise: Promise) {
    // Resolves true whether or not the name was valid or a file existed. Runs on the calling
    // thread, not on the worker.
    if (validName.matches(name)) File(mediaDir(), name).delete()
    promise.resolve(true)
  }

  @ReactMethod
  fun listMedia(promise: Promise) {
    worker.execute {
      val arr = Arguments.createArray()
      // list() returns null if the directory cannot be read, which gives an empty array. Only
      // names that match validName are returned.
      mediaDir().list()?.filter { validName.matches(it) }?.forEach { arr.pushString(it) }
      promise.resolve(arr)
    }
  }

  @ReactMethod
  fun wipeMedia(promise: Promise) {
    worker.execute {
      // Deletes every entry, including leftover temp files that listMedia hides.
      mediaDir().listFiles()?.forEach { it.delete() }
      promise.resolve(true)
    }
  }

  override fun onNewIntent(intent: Intent) = Unit
}
