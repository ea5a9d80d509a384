/*
 * Draws a circular loader: a faint full-circle track under a gradient-shaded arc whose length and
 * rotation both come from one progress value between 0 and 1. A looping ValueAnimator writes
 * progress and invalidates the view on every frame. The animator runs only while the view is
 * attached and visible, and it is cancelled on detach or hide. onSizeChanged computes the drawing
 * rectangle and the sweep shader, which onDraw reuses, and onMeasure forces the view to be square.
 */
package com.renletor.vpn.utils

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.renletor.vpn.R
import kotlin.math.min
import kotlin.math.sin

/**
 * Loader circulaire dessiné : un arc à dégradé mince qui tourne autour du
 * point central en s'allongeant et se raccourcissant (sans épaississement),
 * au-dessus d'une piste circulaire translucide.
 */
class ArcLoaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Setting this resizes both strokes and redraws the view, but the inset rectangle is
     * recomputed only on the next size change.
     */
    var strokeDp: Float = 3f
        set(v) { field = v; applyStroke(); invalidate() }

    private val density = resources.displayMetrics.density
    private val colorHead = ContextCompat.getColor(context, R.color.accent_cyan)
    private val colorTail = ContextCompat.getColor(context, R.color.accent_blue)
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = colorTail
        // An alpha of 38 out of 255 is about 15% opacity.
        alpha = 38
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    private var progress = 0f
    private var animator: ValueAnimator? = null

    init { applyStroke() }

    private fun applyStroke() {
        val w = strokeDp * density
        trackPaint.strokeWidth = w
        arcPaint.strokeWidth = w
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The inset is half the stroke plus one pixel, so the round stroke stays inside the
        // bounds. For example, 3dp at density 2 gives a 6px stroke and a 4px inset.
        val inset = (strokeDp * density) / 2f + 1f
        rect.set(inset, inset, w - inset, h - inset)
        // Dégradé : invisible → couleur de queue → couleur de tête sur la pointe.
        val tail = Color.argb(0, Color.red(colorTail), Color.green(colorTail), Color.blue(colorTail))
        val colors = intArrayOf(tail, colorTail, colorHead, colorHead)
        val positions = floatArrayOf(0f, 0.35f, 0.90f, 1f)
        // The shader lives in canvas coordinates, so the rotation in onDraw turns the gradient
        // with the arc, and the arc's start always fades in from transparent.
        arcPaint.shader = SweepGradient(w / 2f, h / 2f, colors, positions)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawOval(rect, trackPaint)
        // Longueur de l'arc entre 70° et 270°, rotation de 720° par cycle.
        val sweep = 70f + 200f * sin(progress * Math.PI).toFloat()
        canvas.save()
        // This gives two full turns per cycle, and the -90 puts the arc's start at 12 o'clock when
        // progress is 0.
        canvas.rotate(progress * 720f - 90f, width / 2f, height / 2f)
        canvas.drawArc(rect, 0f, sweep, false, arcPaint)
        canvas.restore()
    }

    private fun start() {
        // Attach and visibility callbacks can both call start, so this guard keeps a second
        // animator from running.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1400
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stop() { animator?.cancel(); animator = null }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (visibility == VISIBLE) start() }
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Visibility can change before attachment, so the animator starts only when both
        // conditions hold.
        if (visibility == VISIBLE && isAttachedToWindow) start() else stop()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 28dp is the preferred size, and resolveSize caps it to the parent's limits; the smaller
        // side sets the square.
        val def = (28 * density).toInt()
        val w = resolveSize(def, widthMeasureSpec)
        val h = resolveSize(def, heightMeasureSpec)
        val s = min(w, h)
        setMeasuredDimension(s, s)
    }
}
