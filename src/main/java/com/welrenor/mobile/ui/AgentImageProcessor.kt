/*
 * Decodes images into software bitmaps capped at a given edge, then either builds a small base64
 * JPEG data URI or re-encodes an attachment under 2 MiB. compressed lowers quality, then shrinks
 * the bitmap, until the encoding fits, and keeps the original file when that is already smaller.
 * Bitmaps are recycled in finally blocks, and a partly written output is deleted on failure.
 */
package com.welrenor.mobile.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object AgentImageProcessor {
    const val MAX_EDGE = 2560
    const val TARGET_BYTES = 2 * 1024 * 1024

    /**
     * A 4000×3000 image with extent 2560 scales by 0.64 to 2560×1920; min with 1.0 never upscales,
     * and max(1, …) keeps each side at least 1.
     */
    private fun decode(input: File, extent: Int): Bitmap =
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(input)) { decoder, info, _ ->
            val scale = min(1.0, extent / maxOf(info.size.width, info.size.height).toDouble())
            decoder.setTargetSize(
                max(1, (info.size.width * scale).roundToInt()),
                max(1, (info.size.height * scale).roundToInt()),
            )
            // Software allocation keeps pixels in ordinary memory so they can be drawn on a Canvas
            // and compressed.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }

    /**
     * Any decode or encode failure becomes null through runCatching.
     */
    fun thumbnail(file: File): String? = runCatching {
        val source = decode(file, 192)
        try {
            val thumbnail = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            try {
                // JPEG has no alpha, so transparent areas are painted white first.
                val canvas = Canvas(thumbnail).apply { drawColor(Color.WHITE) }
                canvas.drawBitmap(source, 0f, 0f, null)
                val buffer = ByteArrayOutputStream()
                check(thumbnail.compress(Bitmap.CompressFormat.JPEG, 76, buffer))
                "data:image/jpeg;base64,${Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)}"
            } finally { thumbnail.recycle() }
        } finally { source.recycle() }
    }.getOrNull()

    fun compressed(
        source: AgentAttachmentPicker.Picked,
        directory: File
    ): AgentAttachmentPicker.Picked {
        // GIFs pass through unchanged apart from original being false.
        if (source.mime == "image/gif") return source.copy(original = false)
        var bitmap = try { decode(source.file, MAX_EDGE) } catch (error: Exception) {
            throw IllegalArgumentException("无法压缩这张图片，请选择原图后重试", error)
        }
        val hasAlpha = bitmap.hasAlpha()
        // Images with alpha use lossy WebP to keep transparency; all others become JPEG.
        val format = if (hasAlpha) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.JPEG
        val mime = if (hasAlpha) "image/webp" else "image/jpeg"
        val suffix = if (hasAlpha) ".webp" else ".jpg"
        val output = File(directory, UUID.randomUUID().toString())
        var quality = 88
        try {
            while (true) {
                val buffer = ByteArrayOutputStream()
                if (!bitmap.compress(format, quality, buffer)) {
                    throw IllegalStateException("图片压缩失败")
                }
                val bytes = buffer.toByteArray()
                if (bytes.size <= TARGET_BYTES) {
                    // A JPEG, PNG or WebP source no larger than the new bytes and within target is
                    // reused, and nothing is written.
                    if (source.mime in setOf("image/jpeg", "image/png", "image/webp") &&
                        source.file.length() <= bytes.size &&
                        source.file.length() <= TARGET_BYTES) {
                        return source.copy(original = false)
                    }
                    output.writeBytes(bytes)
                    // "photo.heic" becomes "photo.jpg": the base before the last dot, cut to 170
                    // characters, plus the new suffix.
                    return AgentAttachmentPicker.Picked(
                        output.name,
                        "${source.name.substringBeforeLast('.', source.name).take(170)}$suffix",
                        mime, output, source.ticket, source.file.length(), false,
                    )
                }
                // Quality runs 88, 80, 72; then the bitmap shrinks to four fifths per side (64% of
                // the area) at 80, then 72, then shrinks again.
                if (quality > 72) quality -= 8 else {
                    val next = Bitmap.createScaledBitmap(
                        bitmap,
                        max(1, bitmap.width * 4 / 5),
                        max(1, bitmap.height * 4 / 5),
                        true,
                    )
                    bitmap.recycle()
                    bitmap = next
                    quality = 80
                }
            }
        } catch (error: Exception) {
            // The partial file is removed before rethrowing, and the finally block recycles the
            // current bitmap on every path.
            output.delete()
            throw error
        } finally {
            bitmap.recycle()
        }
    }
}
