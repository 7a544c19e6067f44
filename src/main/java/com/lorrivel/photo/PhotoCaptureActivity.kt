/*
 * Shows a full-screen camera preview with a shutter, a cancel button and a flip button, and
 * returns the outcome to its caller as an activity result. onCreate builds the views, then either
 * starts the camera or asks for the camera permission, whose answer leads to startCamera or a
 * denied result. startCamera binds the preview and the capture use case to the chosen lens and
 * stores the capture instance that takePhoto needs. Until that happens, a shutter tap does
 * nothing. Every exit goes through finishWith, and only a saved photo adds a path.
 */
package com.lorrivel.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

// Eigener Kamera-Bildschirm der App (nicht die Geraete-Kamera-App).
// Wird von PhotoModule gestartet, liefert einen Cache-Dateipfad oder nichts.
class PhotoCaptureActivity : AppCompatActivity() {

  private lateinit var preview: PreviewView
  private var capture: ImageCapture? = null
  /**
   * True selects the back lens. The flip button toggles it, and it is forced back to true when the
   * front lens cannot be bound.
   */
  private var back = true
  /**
   * Set while a picture is being saved, so repeated shutter taps cannot start a second capture.
   * Only the error path clears it, because success closes the screen.
   */
  private var busy = false

  companion object {
    const val EXTRA_PATH = "path"
    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a refused
     * permission from a plain cancel.
     */
    const val RESULT_DENIED = 2
    private const val REQ_CAMERA = 42
  }

  /**
   * Converts density-independent units to pixels. On a screen with density 2.0, dp(78f) gives
   * 156f, which toInt() turns into 156 px.
   */
  private fun dp(v: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
      resources.displayMetrics)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.statusBarColor = Color.BLACK

    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    // FIT_CENTER behaelt das Seitenverhaeltnis bei - statt abzuschneiden
    // oder zu dehnen.
    preview = PreviewView(this).apply {
      scaleType = PreviewView.ScaleType.FIT_CENTER
    }
    root.addView(preview, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

    // Der Ausloeser: weisser Kreis mit gruenem Rand.
    val shutter = View(this).apply {
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.WHITE)
        setStroke(dp(5f).toInt(), Color.parseColor("#BDFC4D"))
      }
      contentDescription = "Foto aufnehmen"
      setOnClickListener { takePhoto() }
    }
    root.addView(shutter, FrameLayout.LayoutParams(
      dp(78f).toInt(), dp(78f).toInt(),
      Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    ).apply { bottomMargin = dp(56f).toInt() })

    // "Abbrechen" unten links, "Drehen" unten rechts.
    root.addView(textButton("Abbrechen") { finishWith(Activity.RESULT_CANCELED, null) },
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(48f).toInt(),
        Gravity.BOTTOM or Gravity.START).apply {
        bottomMargin = dp(71f).toInt(); leftMargin = dp(20f).toInt() })
    // Toggling the lens rebinds the camera at once. startCamera unbinds the old use cases first.
    root.addView(textButton("Drehen") { back = !back; startCamera() },
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(48f).toInt(),
        Gravity.BOTTOM or Gravity.END).apply {
        bottomMargin = dp(71f).toInt(); rightMargin = dp(20f).toInt() })

    setContentView(root)

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) startCamera()
    else ActivityCompat.requestPermissions(this,
      arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
  }

  private fun textButton(label: String, onClick: () -> Unit) = TextView(this).apply {
    text = label
    setTextColor(Color.WHITE)
    textSize = 16f
    gravity = Gravity.CENTER
    setPadding(dp(16f).toInt(), 0, dp(16f).toInt(), 0)
    background = GradientDrawable().apply {
      cornerRadius = dp(18f)
      setColor(Color.parseColor("#99131514"))
    }
    setOnClickListener { onClick() }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != REQ_CAMERA) return
    // An empty result array, as when the request is interrupted, counts as a refusal and closes
    // the screen with RESULT_DENIED.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
    else finishWith(RESULT_DENIED, null)
  }

  private fun startCamera() {
    // The provider arrives asynchronously. The listener runs on the main executor, so the lambda
    // can touch views and fields directly.
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
      val provider = future.get()
      val preview = Preview.Builder().build()
        .also { it.setSurfaceProvider(this.preview.surfaceProvider) }
      val cap = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
      capture = cap
      try {
        // Releases the previous lens's use cases, so a flip never leaves two cameras bound to this
        // lifecycle.
        provider.unbindAll()
        // If binding fails, the retry in the catch runs once with back already set to true. A
        // failure there cancels the screen instead of retrying again.
        provider.bindToLifecycle(this,
          if (back) CameraSelector.DEFAULT_BACK_CAMERA
          else CameraSelector.DEFAULT_FRONT_CAMERA, preview, cap)
      } catch (e: Exception) {
        // Frontkamera nicht nutzbar -> zurueck auf die Rueckkamera, sonst aufgeben
        if (!back) { back = true; startCamera() }
        else finishWith(Activity.RESULT_CANCELED, null)
      }
    }, ContextCompat.getMainExecutor(this))
  }

  private fun takePhoto() {
    val cap = capture ?: return
    if (busy) return
    busy = true
    // Each file goes to cache/capture with a millisecond timestamp name. PhotoModule deletes it
    // after reading it or when the result is discarded.
    val dir = File(cacheDir, "capture").also { it.mkdirs() }
    val file = File(dir, "foto_${System.currentTimeMillis()}.jpg")
    val opts = ImageCapture.OutputFileOptions.Builder(file).build()
    cap.takePicture(opts, ContextCompat.getMainExecutor(this),
      object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
          // busy stays set here, so no new capture can start while the screen closes.
          finishWith(Activity.RESULT_OK, file.absolutePath)
        }
        override fun onError(exc: ImageCaptureException) {
          // Removes any partial file and re-enables the shutter for another try.
          busy = false; file.delete()
        }
      })
  }

  private fun finishWith(code: Int, path: String?) {
    // Always returns a non-null Intent. Only the success path adds EXTRA_PATH.
    val data = Intent().apply { if (path != null) putExtra(EXTRA_PATH, path) }
    setResult(code, data)
    finish()
  }
}
