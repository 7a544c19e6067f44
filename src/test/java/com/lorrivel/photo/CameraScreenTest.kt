/*
 * Runs PhotoCaptureActivity under Robolectric with no camera device. The tests look up both
 * capture controls and check that the camera permission is requested and that a refusal finishes
 * with RESULT_DENIED. Tapping the cancel label must finish with RESULT_CANCELED. With the
 * permission granted, the failing camera bind must also end the screen as cancelled.
 */
package com.lorrivel.photo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import com.lorrivel.app
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {

  private fun screen() = Robolectric.buildActivity(PhotoCaptureActivity::class.java).setup().get()

  /**
   * Searches the whole window by text or content description. single throws unless exactly one
   * view matches, so a bare call works as an assertion.
   */
  private fun Activity.button(label: String): View {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    return found.single()
  }

  @Test
  fun asksForTheCameraAndARefusalReturnsDenied() {
    val act = screen()
    // Called only for their check that each control exists exactly once.
    act.button("Foto aufnehmen"); act.button("Drehen")
    val request = shadowOf(act).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
    // The refusal is fed back by calling the callback directly with the recorded request code.
    act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertTrue(act.isFinishing)
    assertEquals(PhotoCaptureActivity.RESULT_DENIED, shadowOf(act).resultCode)
  }

  @Test
  fun cancelReturnsCanceled() {
    val act = screen()
    act.button("Abbrechen").performClick()
    assertTrue(act.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(act).resultCode)
  }

  @Test
  fun grantedWithoutACameraDeviceTheFailedBindEndsTheScreen() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val act = screen()
    // CameraX starts on its own threads; its listener then runs on the main looper.
    val t0 = System.currentTimeMillis()
    // Polls every 50 ms for up to 20 s, running the main looper each time so the listener posted
    // from CameraX's threads gets executed.
    while (!act.isFinishing && System.currentTimeMillis() - t0 < 20000) {
      Thread.sleep(50); ShadowLooper.idleMainLooper()
    }
    assertTrue(act.isFinishing)
    // The failed bind sets no result, so the activity's default RESULT_CANCELED is seen.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(act).resultCode)
  }
}
