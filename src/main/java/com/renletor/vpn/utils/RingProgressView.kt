/*
 * Draws a circular progress ring as a full track circle, with an arc on top sweeping clockwise by
 * fraction of a full turn. Setting fraction clamps it to 0..1 and triggers a redraw.
 */
package com.renletor.vpn.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class RingProgressView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()

    var fraction: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    var trackColor: Int = 0xFF888888.toInt()
    var arcColor: Int = 0xFF0000FF.toInt()

    override fun onDraw(canvas: Canvas) {
        val thickness = width * 0.11f
        paint.strokeWidth = thickness
        // Insetting by half the stroke keeps the ring inside the view; e.g. width 200 gives
        // thickness 22 and inset 11.
        val inset = thickness / 2f
        rect.set(inset, inset, width - inset, height - inset)

        paint.color = trackColor
        canvas.drawArc(rect, 0f, 360f, false, paint)

        if (fraction > 0f) {
            paint.color = arcColor
            // -90° starts the arc at the top.
            canvas.drawArc(rect, -90f, 360f * fraction, false, paint)
        }
    }
}
