/*
 * Drives the BackupFile and SecureClipboard modules with the calls JavaScript makes. In the backup
 * test, the document pickers are answered with a file Uri inside the app's files directory. Save
 * must replace longer old content, and an open during a pending pick must reject as busy. A
 * cancelled pick must resolve null, and an oversized file must reject with io. The clipboard test
 * checks that a copied secret is flagged sensitive and that clearIf only removes a clip whose text
 * matches.
 */
package com.lorrivel.files

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import com.lorrivel.JsPromise
import com.lorrivel.answer
import com.lorrivel.app
import com.lorrivel.module
import com.lorrivel.startMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {

  @Test
  fun backupSaveAndOpenThroughThePickers() {
    val act = startMain()
    val backup = module<BackupFileModule>("BackupFile")
    // The old content is longer than the new text, so the check after saving also shows the file
    // was truncated rather than partly overwritten.
    val file = File(app.filesDir, "backup.txt").apply { writeText("alter, längerer Inhalt") }
    val chosen = Intent().setData(Uri.fromFile(file))

    val saved = JsPromise()
    backup.save("backup.txt", "Schlüssel", saved)
    val busy = JsPromise()
    // The save picker is still pending, so this open is rejected at once and starts no picker.
    backup.open(busy)
    assertEquals("busy", busy.code)
    // Answers the save picker, the only activity started so far, with the chosen file.
    val picker = act.answer(Activity.RESULT_OK, chosen)
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
    assertEquals("backup.txt", picker.getStringExtra(Intent.EXTRA_TITLE))
    assertEquals(true, saved.value)
    assertEquals("Schlüssel", file.readText())

    val opened = JsPromise()
    backup.open(opened)
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, act.answer(Activity.RESULT_OK, chosen).action)
    assertEquals("Schlüssel", opened.value)

    val cancelled = JsPromise()
    backup.open(cancelled)
    act.answer(Activity.RESULT_CANCELED)
    // A cancel resolves with null instead of rejecting, so neither value nor code is set.
    assertNull(cancelled.value)
    assertNull(cancelled.code)

    // 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte past 20 MiB.
    file.writeBytes(ByteArray(20 * 1024 * 1024 + 1))
    val tooBig = JsPromise()
    backup.open(tooBig)
    act.answer(Activity.RESULT_OK, chosen)
    assertEquals("io", tooBig.code)
  }

  @Test
  fun secureClipboardCopiesSensitiveAndClearsOnlyItsOwnText() {
    startMain()
    val clipboard = module<SecureClipboardModule>("SecureClipboard")
    val cm = app.getSystemService(ClipboardManager::class.java)
    clipboard.copySecret("geheim", JsPromise())
    assertEquals("geheim", cm.primaryClip!!.getItemAt(0).text)
    // EXTRA_IS_SENSITIVE in the description's extras is the platform flag that hides clipboard
    // content from previews.
    assertTrue(cm.primaryClip!!.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    val other = JsPromise()
    // A different text leaves the clip in place and resolves false.
    clipboard.clearIf("anders", other)
    assertEquals(false, other.value)
    assertTrue(cm.hasPrimaryClip())
    val own = JsPromise()
    clipboard.clearIf("geheim", own)
    assertEquals(true, own.value)
    assertFalse(cm.hasPrimaryClip())
  }
}
