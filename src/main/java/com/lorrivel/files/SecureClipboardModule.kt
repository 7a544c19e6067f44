package com.lorrivel.files

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Zwischenablage für Geheimnisse: Kopieren mit Sensitive-Flag und gezieltes Löschen
// nur des zuvor kopierten Inhalts.
class SecureClipboardModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "SecureClipboard"

  private val cm: ClipboardManager
    get() = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

  // Text mit Sensitive-Flag in die Zwischenablage legen, damit das System ihn nicht in der Vorschau zeigt.
  @ReactMethod
  fun copySecret(text: String, promise: Promise) {
    try {
      val clip = ClipData.newPlainText("thalixcrypt", text)
      val b = PersistableBundle()
      b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
      // Set before setPrimaryClip so the flag travels with the clip.
      clip.description.extras = b
      cm.setPrimaryClip(clip)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("clip", e.message ?: "Fehler")
    }
  }

  // Nur löschen, wenn noch genau dieser Text in der Zwischenablage liegt —
  // fremde Inhalte bleiben unangetastet.
  @ReactMethod
  fun clearIf(text: String, promise: Promise) {
    try {
      // Only the first item is compared, coerced to text. An empty or missing clip yields null,
      // which never equals the string, so nothing is cleared.
      val aktuell = cm.primaryClip?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)?.coerceToText(ctx)?.toString()
      if (aktuell == text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          cm.clearPrimaryClip()
        } else {
          // Before API 28 there is no clear call; an empty clip replaces the secret instead.
          cm.setPrimaryClip(ClipData.newPlainText("", ""))
        }
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    } catch (e: Exception) {
      // Any failure reports false, the same as a mismatch, so callers never see an error.
      promise.resolve(false)
    }
  }
}
