/*
 * Draws a scanning-frame overlay. It dims everything outside a centred square, draws an L-shaped
 * mark at each corner of the square, and draws a thin line across its middle.
 */
package com.welrenor.mobile.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class AccountScanGuide(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val density = resources.displayMetrics.density
    // The square is at most 244dp, and smaller if needed to keep a 32dp margin on each side; at
    // 720px width and density 2, size = min(592, 488) = 488px.
    val size = minOf(width - 64 * density, 244 * density)
    val left = (width - size) / 2
    // The square sits 18dp above the vertical centre.
    val top = (height - size) / 2 - 18 * density
    val right = left + size
    val bottom = top + size
    paint.color = 0x55101B26
    paint.style = Paint.Style.FILL
    // These four rectangles tile the area around the square without overlapping, so the square
    // stays undimmed.
    canvas.drawRect(0f, 0f, width.toFloat(), top, paint)
    canvas.drawRect(0f, bottom, width.toFloat(), height.toFloat(), paint)
    canvas.drawRect(0f, top, left, bottom, paint)
    canvas.drawRect(right, top, width.toFloat(), bottom, paint)

    paint.color = 0xFFE6F8FF.toInt()
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 3 * density
    paint.strokeCap = Paint.Cap.ROUND
    val corner = 20 * density
    val path = Path()
    // Each moveTo starts a separate corner, so the 20dp arms are not joined along the edges.
    path.moveTo(left, top + corner)
    path.lineTo(left, top)
    path.lineTo(left + corner, top)
    path.moveTo(right - corner, top)
    path.lineTo(right, top)
    path.lineTo(right, top + corner)
    path.moveTo(left, bottom - corner)
    path.lineTo(left, bottom)
    path.lineTo(left + corner, bottom)
    path.moveTo(right - corner, bottom)
    path.lineTo(right, bottom)
    path.lineTo(right, bottom - corner)
    canvas.drawPath(path, paint)

    paint.color = 0x88C6EDFF.toInt()
    paint.strokeWidth = density
    // The line is inset 14dp from each side of the square.
    canvas.drawLine(left + 14 * density, (top + bottom) / 2, right - 14 * density, (top + bottom) / 2, paint)
  }
}
