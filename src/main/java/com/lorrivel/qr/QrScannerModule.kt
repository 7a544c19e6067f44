/*
 * Gives JavaScript a promise-based scan. scan starts QrScannerActivity for a result and parks the
 * promise, and onActivityResult, registered at construction, later resolves it. A finished scan
 * always resolves with a map whose status is ok (with data), denied or cancel. Only a missing
 * activity or a scan that is still open rejects.
 */
package com.lorrivel.qr

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// QR-Modul: oeffnet den eigenen Scanner-Bildschirm und gibt den gelesenen Text an JS zurueck.
class QrScannerModule(private val ctx: ReactApplicationContext)
    : ReactContextBaseJavaModule(ctx), ActivityEventListener {

  /**
   * Marks this module's result among all activity results delivered to the listener.
   */
  private val reqScan = 5001
  /**
   * Holds the single open scan promise. A second call while it is set is rejected as "busy".
   */
  private var pending: Promise? = null

  /**
   * The listener receives every activity result in the app, hence the request-code check in
   * onActivityResult.
   */
  init { ctx.addActivityEventListener(this) }

  override fun getName() = "QrScanner"

  @ReactMethod
  fun scan(promise: Promise) {
    val act = ctx.currentActivity
    // A missing foreground activity and an open scan reject with the same busy code; the earlier
    // promise is left untouched.
    if (act == null || pending != null) {
      promise.reject("busy", "gerade nicht möglich"); return
    }
    pending = promise
    act.startActivityForResult(Intent(act, QrScannerActivity::class.java), reqScan)
  }

  override fun onActivityResult(
    activity: Activity, requestCode: Int, resultCode: Int, data: Intent?
  ) {
    if (requestCode != reqScan) return
    // A result with no parked promise is ignored. Clearing pending before resolving lets the next
    // scan start.
    val promise = pending ?: return
    pending = null
    val text = data?.getStringExtra(QrScannerActivity.EXTRA_TEXT)
    promise.resolve(Arguments.createMap().apply {
      // RESULT_DENIED is checked first. RESULT_OK without text, a cancel or any other code all
      // resolve as cancel.
      when {
        resultCode == QrScannerActivity.RESULT_DENIED -> putString("status", "denied")
        resultCode == Activity.RESULT_OK && text != null -> {
          putString("status", "ok"); putString("data", text)
        }
        else -> putString("status", "cancel")
      }
    })
  }

  /**
   * Intents need no handling here; this only completes the listener interface.
   */
  override fun onNewIntent(intent: Intent) = Unit
}
