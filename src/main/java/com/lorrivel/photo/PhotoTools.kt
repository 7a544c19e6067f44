package com.lorrivel.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

// Verkleinert ein Foto fuer die Uebergabe an JS: laengste Seite hoechstens 1280 px, nach EXIF
// aufgerichtet, als JPEG mit Qualitaet 85.
object PhotoTools {

  private const val MAX_SIDE = 1280

  class Shrunk(val jpeg: ByteArray, val width: Int, val height: Int)

  /**
   * Reads the image at a content or file Uri. Throws when it cannot be read as an image.
   */
  fun shrink(ctx: Context, uri: Uri): Shrunk {
    val resolver = ctx.contentResolver
    // Erst nur die Masse lesen, dann in Zweierpotenzen herunterrechnen, solange die laengere
    // Seite noch mindestens MAX_SIDE bleibt.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("kein Bild")
    val side = maxOf(bounds.outWidth, bounds.outHeight)
    var sample = 1
    while (side / (sample * 2) >= MAX_SIDE) sample *= 2
    val decoded = resolver.openInputStream(uri).use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("kein Bild")
    // CameraX schreibt die Drehung nur ins EXIF, statt die Pixel zu drehen.
    val orientation = resolver.openInputStream(uri)!!.use {
      ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }
    val degrees = when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> 0f
    }
    val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
    val matrix = Matrix().apply { postScale(scale, scale); postRotate(degrees) }
    val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Shrunk(out.toByteArray(), bitmap.width, bitmap.height)
  }
}
