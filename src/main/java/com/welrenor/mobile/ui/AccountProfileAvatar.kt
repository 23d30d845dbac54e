/*
 * Turns a picked content image into a small square JPEG data URI, and turns such a URI back into a
 * bitmap for display. prepare decodes the image in software sRGB at no more than 1024 pixels on
 * the long side, then takes the centred square crop. It scales the crop onto a 256-pixel white
 * canvas, compresses it to JPEG and base64-encodes it, and recycles both bitmaps in finally
 * blocks. preview checks the string with AccountProfile.validAvatar and reads the image bounds
 * before decoding, returning null on any failure.
 */
package com.welrenor.mobile.ui

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object AccountProfileAvatar {
  private const val AVATAR_EDGE = 256

  fun prepare(resolver: ContentResolver, uri: Uri): String {
    require(uri.scheme == ContentResolver.SCHEME_CONTENT)
    val decoded =
      ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
        val size = info.size
        require(size.width > 0 && size.height > 0)
        // The image is only ever shrunk: a 4000x3000 photo gets scale 0.256 and a target of
        // 1024x768, while an 800x600 image keeps scale 1.0.
        val scale = minOf(1.0, 1024.0 / maxOf(size.width, size.height))
        decoder.setTargetSize(
          (size.width * scale).roundToInt().coerceAtLeast(1),
          (size.height * scale).roundToInt().coerceAtLeast(1),
        )
        // Hardware bitmaps cannot be drawn into the Bitmap-backed Canvas below, so a software
        // allocation is needed.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
      }
    try {
      // For a 1024x768 decode, cropEdge is 768, left is 128 and top is 0, which gives the centred
      // square.
      val cropEdge = minOf(decoded.width, decoded.height)
      val left = (decoded.width - cropEdge) / 2
      val top = (decoded.height - cropEdge) / 2
      val output = Bitmap.createBitmap(AVATAR_EDGE, AVATAR_EDGE, Bitmap.Config.ARGB_8888)
      try {
        Canvas(output).run {
          // JPEG has no alpha channel, so transparent pixels become white instead of black.
          drawColor(Color.WHITE)
          drawBitmap(
            decoded,
            Rect(left, top, left + cropEdge, top + cropEdge),
            RectF(0f, 0f, AVATAR_EDGE.toFloat(), AVATAR_EDGE.toFloat()),
            Paint(Paint.FILTER_BITMAP_FLAG),
          )
        }
        val stream = ByteArrayOutputStream()
        check(output.compress(Bitmap.CompressFormat.JPEG, 88, stream))
        val bytes = stream.toByteArray()
        // Throws IllegalStateException if the size limit is exceeded; the inner finally still
        // recycles output.
        check(bytes.size <= AccountProfile.AVATAR_MAX_BYTES)
        return "data:image/jpeg;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
      } finally {
        output.recycle()
      }
    } finally {
      decoded.recycle()
    }
  }

  fun preview(avatar: String?): Bitmap? {
    if (avatar == null || !AccountProfile.validAvatar(avatar)) return null
    return runCatching {
        val bytes = Base64.decode(avatar.substringAfter(','), Base64.NO_WRAP)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // If the bounds decode fails, outWidth stays -1, so the require throws and runCatching
        // yields null.
        require(options.outWidth in 1..2048 && options.outHeight in 1..2048)
        options.inJustDecodeBounds = false
        // Example: a 1024-wide image gives 1024/256=4 and decodes at 256; 700 gives 2 and decodes
        // at 350; anything under 256 gives 0, which is coerced to 1.
        options.inSampleSize =
          Integer.highestOneBit(maxOf(options.outWidth, options.outHeight) / AVATAR_EDGE).coerceAtLeast(1)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
      }
      .getOrNull()
  }
}
