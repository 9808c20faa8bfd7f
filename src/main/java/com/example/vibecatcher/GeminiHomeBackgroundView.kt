/*
 * A drawing-only View moved by its callers: updateTouch stores the point and invalidates, and
 * onDraw rebuilds the gradient at that point.
 */
package com.example.vibecatcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/** Draws a soft glow around the last point given to updateTouch, and none while it is off the view. */
class GeminiHomeBackgroundView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Starting at -1000 keeps the glow hidden until the first updateTouch.
     */
    var touchX = -1000f
        private set
    var touchY = -1000f
        private set

    fun updateTouch(x: Float, y: Float) {
        touchX = x
        touchY = y
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (touchX < 0 || touchY < 0 || touchX > width || touchY > height) return
        // Rebuilt on each draw because the centre moves; alpha 120 fades to transparent
        // GLOW_RADIUS pixels from the point.
        paint.shader = RadialGradient(touchX, touchY, GLOW_RADIUS, Color.argb(120, 138, 180, 248), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.drawCircle(touchX, touchY, GLOW_RADIUS, paint)
    }

    companion object {
        const val GLOW_RADIUS = 300f
    }
}
