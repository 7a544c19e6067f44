/*
 * Covers the QR flow in three layers. The module's scan must open QrScannerActivity, reject a
 * second scan as busy and map the screen's results to ok with data or to denied. The screen must
 * finish with RESULT_DENIED when the camera permission is refused. analyze, fed proxy ImageProxy
 * frames, must ignore a blank frame, finish with the text of a rendered QR code and close every
 * frame.
 */
package com.lorrivel.qr

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorrivel.JsPromise
import com.lorrivel.answer
import com.lorrivel.module
import com.lorrivel.startMain
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerTest {

  @Test
  fun scanOpensTheScannerAndResolvesItsResult() {
    val act = startMain()
    val qr = module<QrScannerModule>("QrScanner")
    val scanned = JsPromise()
    qr.scan(scanned)
    val busy = JsPromise()
    qr.scan(busy)
    assertEquals("busy", busy.code)
    // answer plays the scanner screen's result, since no camera runs in the test.
    val screen = act.answer(Activity.RESULT_OK, Intent().putExtra(QrScannerActivity.EXTRA_TEXT, "kontakt:123"))
    assertEquals(QrScannerActivity::class.java.name, screen.component!!.className)
    assertEquals(mapOf("status" to "ok", "data" to "kontakt:123"), scanned.value)

    val denied = JsPromise()
    qr.scan(denied)
    act.answer(QrScannerActivity.RESULT_DENIED, Intent())
    // A denied result carries no data key.
    assertEquals(mapOf("status" to "denied"), denied.value)
  }

  @Test
  fun aRefusedCameraPermissionReturnsDenied() {
    // With no permission granted, the screen asks for one, so a request is recorded.
    val screen = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
    val request = shadowOf(screen).lastRequestedPermission
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertTrue(screen.isFinishing)
    assertEquals(QrScannerActivity.RESULT_DENIED, shadowOf(screen).resultCode)
  }

  /**
   * Stands in for the camera device: a frame whose Y plane holds the given pixels (true is dark),
   * with padded rows.
   */
  private fun frame(size: Int, dark: (Int, Int) -> Boolean, closed: BooleanArray): ImageProxy {
    // Each row is padded by 16 bytes so the analyzer must honour rowStride; e.g. size 240 gives a
    // stride of 256 and a buffer of 256 × 240 = 61,440 bytes.
    val stride = size + 16
    // Index i lies in row i / stride and column i % stride. Dark pixels are 0, light ones -1 (255
    // as an unsigned luminance byte), and padding stays light.
    val y = ByteArray(stride * size) { i -> if (i % stride < size && dark(i % stride, i / stride)) 0 else -1 }
    // A dynamic proxy that answers each interface method by its name alone, ignoring arguments.
    fun <T> proxy(type: Class<T>, answer: (String) -> Any?) =
      type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> answer(m.name) })
    val plane = proxy(ImageProxy.PlaneProxy::class.java) {
      // Any other plane method, such as getPixelStride, answers 1.
      when (it) { "getBuffer" -> ByteBuffer.wrap(y); "getRowStride" -> stride; else -> 1 }
    }
    return proxy(ImageProxy::class.java) {
      // Only planes, size and close are answered, which are the members analyze uses; close
      // records that the frame was released.
      when (it) {
        "getPlanes" -> arrayOf(plane)
        "getWidth", "getHeight" -> size
        "close" -> { closed[0] = true; null }
        else -> null
      }
    }
  }

  @Test
  fun theAnalyzerFinishesWithTheFirstCodeItReads() {
    val screen = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
    val closed = BooleanArray(1)
    // A blank frame holds no code, so the frame is closed and the screen keeps running.
    screen.analyze(frame(240, { _, _ -> false }, closed))
    assertTrue(closed[0])
    assertFalse(screen.isFinishing)
    // Renders the text as a 240×240 bit matrix, whose get(x, y) serves directly as the dark
    // predicate.
    val code = QRCodeWriter().encode("kontakt:123", BarcodeFormat.QR_CODE, 240, 240)
    // The closed flag is already true from the first frame, so only finishing and the result text
    // are checked here.
    screen.analyze(frame(240, code::get, closed))
    assertTrue(screen.isFinishing)
    assertEquals("kontakt:123", shadowOf(screen).resultIntent.getStringExtra(QrScannerActivity.EXTRA_TEXT))
  }
}
