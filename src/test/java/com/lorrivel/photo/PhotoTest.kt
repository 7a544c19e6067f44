package com.lorrivel.photo

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Base64
import com.lorrivel.JsPromise
import com.lorrivel.answer
import com.lorrivel.app
import com.lorrivel.module
import com.lorrivel.startMain
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {

  /**
   * Writes a blank image of the given size as a quality-90 JPEG, creating parent directories such
   * as cache/capture first.
   */
  private fun jpeg(file: File, width: Int, height: Int) = file.apply {
    parentFile!!.mkdirs()
    outputStream().use {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
  }

  /**
   * Waits for the answer and decodes its base64 JPEG. It checks that the reported width and height
   * match the real image, then returns status and size for comparison.
   */
  private fun JsPromise.shrunk(): List<Any?> {
    val map = await().map
    val bytes = Base64.decode(map["data"] as String, Base64.DEFAULT)
    val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    assertEquals(listOf(image.width, image.height), listOf(map["width"], map["height"]))
    return listOf(map["status"], map["width"], map["height"])
  }

  @Test
  fun pickShrinksTheChosenImageAndACancelResolvesCancel() {
    val act = startMain()
    val photo = module<PhotoModule>("Photo")
    val picked = JsPromise()
    photo.pick(picked)
    // The longer side is 2000, above 1280, so PhotoTools scales by 1280 / 2000 = 0.64 and the
    // result is 1280×640.
    val chosen = Uri.fromFile(jpeg(File(app.filesDir, "gewaehlt.jpg"), 2000, 1000))
    // The system photo picker's reply carries the chosen Uri as data.
    assertEquals(MediaStore.ACTION_PICK_IMAGES, act.answer(Activity.RESULT_OK, Intent().setData(chosen)).action)
    assertEquals(listOf("ok", 1280, 640), picked.shrunk())

    val cancelled = JsPromise()
    photo.pick(cancelled)
    act.answer(Activity.RESULT_CANCELED)
    assertEquals("cancel", cancelled.await().map["status"])
  }

  @Test
  fun captureShrinksUprightAndDeletesTheCacheFileOrReportsDenied() {
    val act = startMain()
    val photo = module<PhotoModule>("Photo")
    val shot = jpeg(File(app.cacheDir, "capture/foto_1.jpg"), 2000, 1000)
    ExifInterface(shot.path).apply {
      // After scaling to 1280×640, a 90-degree turn swaps the sides, giving 640×1280.
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    val captured = JsPromise()
    photo.capture(captured)
    // The capture screen reports the taken file by path in EXTRA_PATH.
    val screen = act.answer(Activity.RESULT_OK, Intent().putExtra(PhotoCaptureActivity.EXTRA_PATH, shot.path))
    assertEquals(PhotoCaptureActivity::class.java.name, screen.component!!.className)
    assertEquals(listOf("ok", 640, 1280), captured.shrunk())
    // The cache file no longer exists once the photo has been read.
    assertFalse(shot.exists())

    val denied = JsPromise()
    photo.capture(denied)
    // A denied capture resolves with status denied instead of rejecting.
    act.answer(PhotoCaptureActivity.RESULT_DENIED, Intent())
    assertEquals("denied", denied.await().map["status"])
  }

  @Test
  fun aFileThatIsNoImageRejectsPhoto() {
    val act = startMain()
    val picked = JsPromise()
    module<PhotoModule>("Photo").pick(picked)
    // A text file yields no image bounds, so shrinking throws and the module rejects with code
    // photo.
    val text = File(app.filesDir, "notiz.txt").apply { writeText("kein Bild") }
    act.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(text)))
    assertEquals("photo", picked.await().code)
  }

  @Test
  fun mediaFilesWriteReadListDeleteAndWipeWithCheckedNames() {
    startMain()
    val photo = module<PhotoModule>("Photo")
    // Runs one module method with a fresh promise and blocks until it answers, so the calls below
    // happen strictly in order.
    fun call(method: (JsPromise) -> Unit) = JsPromise().also(method).await()
    assertEquals(true, call { photo.writeMedia("bild_01", "AAAA", it) }.value)
    call { photo.writeMedia("notiz-2", "BBBB", it) }
    assertEquals("AAAA", call { photo.readMedia("bild_01", it) }.value)
    // A name containing a path step upwards is refused with code name.
    assertEquals("name", call { photo.writeMedia("../ausbruch", "CCCC", it) }.code)
    // Reading with such a name resolves null rather than rejecting.
    assertNull(call { photo.readMedia("../../x", it) }.value)
    call { photo.deleteMedia("bild_01", it) }
    assertNull(call { photo.readMedia("bild_01", it) }.value)
    // A left-over temp file is not listed, but wiped.
    File(app.filesDir, "media/rest_1.tmp").writeText("x")
    // The deleted name and the leftover .tmp file are both absent; only the remaining name is
    // listed, as it was given to writeMedia.
    assertEquals(listOf("notiz-2"), call { photo.listMedia(it) }.value)
    call { photo.wipeMedia(it) }
    assertEquals(0, File(app.filesDir, "media").list()!!.size)
  }

  @Test
  fun saveToGalleryWritesThroughMediaStoreOrRejectsSave() {
    startMain()
    val photo = module<PhotoModule>("Photo")
    val media = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    val bytes = byteArrayOf(1, 2, 3)
    // NO_WRAP yields base64 without line breaks.
    val saved = JsPromise().also { photo.saveToGallery(Base64.encodeToString(bytes, Base64.NO_WRAP), it) }
    assertEquals(true, saved.await().value)
    assertArrayEquals(bytes, media.file.readBytes())
    assertEquals("Pictures/thalixcrypt", media.values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    // IS_PENDING ending at 0 shows that the entry was published after its bytes were written.
    assertEquals(0, media.values.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    // From now on insert returns null, which the module reports as a rejection with code save.
    media.full = true
    assertEquals("save", JsPromise().also { photo.saveToGallery("AQID", it) }.await().code)
  }

  /** Stands in for the phone's media provider: keeps one entry's values and bytes, or is full. */
  class MediaProvider : ContentProvider() {
    /**
     * Collects the values of insert and every later update, so each key holds its last value.
     */
    val values = ContentValues()
    var full = false
    /**
     * Lazy because context is set only once the provider is attached; every Uri opened maps to
     * this one file.
     */
    val file by lazy { File(context!!.cacheDir, "galerie.jpg") }

    override fun onCreate() = true
    override fun insert(uri: Uri, v: ContentValues?): Uri? {
      // A null Uri is how a provider reports a failed insert.
      if (full) return null
      values.putAll(v)
      // The new entry is the collection Uri with row 1 appended; update and openFile accept any
      // Uri.
      return Uri.withAppendedPath(uri, "1")
    }
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int {
      values.putAll(v)
      return 1
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
  }
}
