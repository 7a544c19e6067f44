/*
 * Builds a full-screen back-camera preview with a cancel label, then waits for the camera
 * permission before binding CameraX. With the permission already granted, the camera starts at
 * once; otherwise the system asks, and the answer comes back in onRequestPermissionsResult, where
 * a refusal ends the screen with RESULT_DENIED. startCamera binds a preview and an analysis use
 * case to this activity's lifecycle once the provider future completes. Each analysis frame
 * reaches analyze on the main thread, and only a successful decode sets RESULT_OK. A cancel or a
 * failed bind sets no result, so the caller sees RESULT_CANCELED.
 */
package com.lorrivel.qr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.lorrivel.photo.PhotoCaptureActivity

// Eigener QR-Scanner-Bildschirm: Vorschau der Rueckkamera, jedes Bild wird mit ZXing gelesen,
// der erste erkannte Code beendet den Bildschirm mit seinem Text.
class QrScannerActivity : AppCompatActivity() {

  /**
   * Assigned in onCreate before startCamera can run. Inside startCamera's listener a local named
   * preview shadows this field, hence this.preview there.
   */
  private lateinit var preview: PreviewView
  /**
   * One reader is reused for every frame. analyze runs on the main executor, so its calls never
   * overlap.
   */
  private val reader = QRCodeReader()

  companion object {
    // Key of the decoded text on the result Intent; QrScannerModule reads it back under the same
    // key.
    const val EXTRA_TEXT = "text"
    /** As on the photo screen: the camera permission was refused. */
    const val RESULT_DENIED = PhotoCaptureActivity.RESULT_DENIED
    // Tags the permission request; answers carrying any other request code are ignored.
    private const val REQ_CAMERA = 43
  }

  /**
   * Converts density-independent pixels to whole pixels, truncating; e.g. 16 dp at density 2.0
   * gives 32 px.
   */
  private fun dp(v: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    preview = PreviewView(this)
    // The preview is added first and the cancel label after it, so the label draws on top of the
    // camera image.
    root.addView(preview, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // Abbrechen beendet mit RESULT_CANCELED.
    val cancel = TextView(this).apply {
      text = "Abbrechen"
      setTextColor(Color.WHITE)
      textSize = 16f
      gravity = Gravity.CENTER
      setPadding(dp(16f), 0, dp(16f), 0)
      // In #AARRGGBB form the first byte is alpha, so the dark backdrop is translucent and the
      // white text stays readable over the preview.
      setBackgroundColor(Color.parseColor("#99131514"))
      setOnClickListener { finish() }
    }
    // Anchored bottom-centre, 48 dp tall and 56 dp above the bottom edge; its width follows the
    // text plus 16 dp padding on each side.
    root.addView(cancel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(48f),
      Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(56f) })
    setContentView(root)

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) startCamera()
    else ActivityCompat.requestPermissions(this,
      arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != REQ_CAMERA) return
    // An empty grantResults has no first element, so it counts as a refusal.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
    else { setResult(RESULT_DENIED); finish() }
  }

  private fun startCamera() {
    // The provider is only used inside the listener, which runs on the main thread once the future
    // completes.
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
      val provider = future.get()
      val preview = Preview.Builder().build()
        .also { it.setSurfaceProvider(this.preview.surfaceProvider) }
      // Only the latest frame is kept, so a slow decode never queues old frames.
      val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
      analysis.setAnalyzer(ContextCompat.getMainExecutor(this), ::analyze)
      try {
        // Clears whatever this provider had bound before, then ties the back camera with both use
        // cases to this activity's lifecycle, so the camera stops and starts with the screen.
        provider.unbindAll()
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
      } catch (e: Exception) {
        // Any bind failure, such as a missing back camera, ends the screen without setting a
        // result, so the caller gets RESULT_CANCELED.
        finish()
      }
    }, ContextCompat.getMainExecutor(this))
  }

  /**
   * Reads the frame's luminance (Y plane, rows rowStride bytes apart) with ZXing. The first code
   * found ends the screen with its text; a frame without one is dropped. Each frame is closed.
   */
  fun analyze(image: ImageProxy) {
    try {
      // Plane 0 is the Y (luminance) plane; QR detection needs no colour, so the U and V planes
      // are ignored.
      val plane = image.planes[0]
      // Copies every remaining byte, row padding included, and advances the buffer's position.
      val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
      // rowStride is given as the data width and the crop as image.width, so padding at the end of
      // each row is skipped; e.g. a 240-pixel-wide frame with stride 256 reads 240 of every 256
      // bytes.
      val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height,
        0, 0, image.width, image.height, false)
      // When no code is found, ZXing throws NotFoundException, ChecksumException or
      // FormatException, all subclasses of ReaderException, so they land in the empty catch.
      val result = reader.decode(BinaryBitmap(HybridBinarizer(source)))
      setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT, result.text))
      finish()
    } catch (_: ReaderException) {
    } finally {
      // Closing in finally returns the frame to CameraX even when decoding throws; otherwise the
      // analyzer would stop receiving new frames.
      image.close()
    }
  }
}
