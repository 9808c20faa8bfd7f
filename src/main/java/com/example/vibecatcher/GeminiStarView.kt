/*
 * Draws a star scaled to the smaller half-dimension of the view, rebuilding its path on every draw
 * so it follows size changes.
 */
package com.example.vibecatcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** A four-pointed star in one solid colour; MainActivity and OnboardingActivity animate it. */
class GeminiStarView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(66, 133, 244) }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val outer = min(cx, cy)
        path.reset()
        // Eight vertices 45 degrees apart alternate between a tip at outer and a notch at outer /
        // 4, starting at -90 degrees so the first tip points up. A 200 x 100 view gives tips at
        // (100,0), (150,50), (100,100) and (50,50).
        for (i in 0 until 8) {
            val r = if (i % 2 == 0) outer else outer / 4
            val angle = Math.PI / 4 * i - Math.PI / 2
            val x = cx + r * cos(angle).toFloat()
            val y = cy + r * sin(angle).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
