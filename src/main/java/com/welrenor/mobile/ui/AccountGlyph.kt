/*
 * Draws one of a fixed set of line icons, picked by the kind string, onto a custom View. Shapes
 * are written on a 24 by 24 unit grid that onDraw scales to fill the view. They are stroked with
 * one shared paint, and strokePath turns a flat list of coordinates into an open polyline.
 */
package com.welrenor.mobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Only a programmatic constructor exists, so this view can't be inflated from layout XML; the
 * matching lint warning is suppressed.
 */
@SuppressLint("ViewConstructor")
class AccountGlyph(
    context: Context,
    private val kind: String,
    private val color: Int
) : View(context) {
    /**
     * Stroke width is in grid units and scales with the view: a 48 pixel view gives a factor of 2
     * and a 3 pixel line.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The save here and the restore after the switch keep the scale from carrying over to
        // later drawing on the same canvas.
        canvas.save()
        canvas.scale(width / 24f, height / 24f)
        // This is set on every draw because the check branch overwrites the shared paint's colour.
        paint.color = color
        when (kind) {
            "back" -> strokePath(canvas, 14.5f,5f, 7.5f,12f, 14.5f,19f)
            "forward" -> strokePath(canvas, 9.5f,5f, 16.5f,12f, 9.5f,19f)
            "camera" -> {
                canvas.drawRoundRect(RectF(2f, 7f, 22f, 21f), 2f, 2f, paint)
                canvas.drawCircle(12f, 14f, 4f, paint)
                strokePath(canvas, 8f,7f, 10f,4f, 14f,4f, 16f,7f)
            }
            "lock" -> {
                canvas.drawRoundRect(RectF(5f, 10f, 19f, 21f), 3f, 3f, paint)
                canvas.drawArc(RectF(8f, 3f, 16f, 14f), 180f, 180f, false, paint)
                strokePath(canvas, 12f,15f, 12f,17f)
            }
            "mail" -> {
                canvas.drawRoundRect(RectF(2f, 5f, 22f, 19f), 3f, 3f, paint)
                strokePath(canvas, 3f,7f, 12f,13f, 21f,7f)
            }
            "calendar" -> {
                canvas.drawRoundRect(RectF(3f, 5f, 21f, 21f), 3f, 3f, paint)
                strokePath(canvas, 3f,10f, 21f,10f); strokePath(canvas, 8f,3f, 8f,7f)
                strokePath(canvas, 16f,3f, 16f,7f); strokePath(canvas, 8f,15f, 12f,15f)
            }
            "profile" -> {
                canvas.drawCircle(12f, 8f, 4f, paint)
                canvas.drawArc(RectF(4f, 14f, 20f, 28f), 180f, 180f, false, paint)
            }
            "more" -> for (x in intArrayOf(5, 12, 19)) canvas.drawCircle(x.toFloat(), 12f, 1f, paint)
            "wifi" -> {
                canvas.drawArc(RectF(0f, 4f, 24f, 24f), 220f, 100f, false, paint)
                canvas.drawArc(RectF(4f, 9f, 20f, 23f), 220f, 100f, false, paint)
                canvas.drawArc(RectF(8f, 14f, 16f, 22f), 220f, 100f, false, paint)
                // A near-zero segment with a round cap shows as a dot.
                strokePath(canvas, 12f,20f, 12.05f,20f)
            }
            "alert" -> { strokePath(canvas, 12f,3f, 22f,21f, 2f,21f, 12f,3f); strokePath(canvas, 12f,9f, 12f,14f); strokePath(canvas, 12f,17f, 12f,17.1f) }
            "check" -> { paint.color = 0xFF37775E.toInt(); canvas.drawCircle(12f, 12f, 10f, paint); strokePath(canvas, 7f,12f, 10f,15f, 17f,8f) }
            "clock" -> { canvas.drawCircle(12f, 12f, 9f, paint); strokePath(canvas, 12f,7f, 12f,12f, 15f,14f) }
            "phone" -> { canvas.drawRoundRect(RectF(6f, 2f, 18f, 22f), 3f, 3f, paint); strokePath(canvas, 10f,18f, 14f,18f) }
            "watch" -> { canvas.drawRoundRect(RectF(5f, 6f, 19f, 18f), 4f, 4f, paint); strokePath(canvas, 8f,6f, 9f,2f, 15f,2f, 16f,6f); strokePath(canvas, 8f,18f, 9f,22f, 15f,22f, 16f,18f) }
            "refresh" -> { canvas.drawArc(RectF(4f, 4f, 20f, 20f), -47f, 292f, false, paint); strokePath(canvas, 20f,3f, 20f,8f, 15f,8f) }
            else -> { canvas.drawRoundRect(RectF(2f, 3f, 22f, 17f), 2f, 2f, paint); strokePath(canvas, 12f,17f, 12f,21f); strokePath(canvas, 8f,21f, 16f,21f) }
        }
        canvas.restore()
    }

    /**
     * Values are read as x,y pairs: the first pair starts the path and each later pair adds a
     * segment, so 8,7 10,4 14,4 gives two segments; the path closes only when the last pair
     * repeats the first, as in alert.
     */
    private fun strokePath(canvas: Canvas, vararg points: Float) {
        val path = Path()
        path.moveTo(points[0], points[1])
        for (index in 2 until points.size step 2) path.lineTo(points[index], points[index + 1])
        canvas.drawPath(path, paint)
    }
}
