package pl.renbelio.koscian.ARView

import android.graphics.Canvas
import android.graphics.Paint

/**
 * Draws on the canvas of the current frame, whose size RadarMarkerView sets before each draw.
 */
class PaintUtils {

    var width = 0
    private var screenHeight = 0
    private var canvas: Canvas? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    val height: Int
        get() = screenHeight

    fun setHeight(height: Int) {
        screenHeight = height
    }

    fun setCanvas(canvas: Canvas) {
        this.canvas = canvas
    }

    fun paintCircle(x: Float, y: Float, radius: Float, color: Int, fill: Boolean) {
        paint.color = color
        paint.style = if (fill) Paint.Style.FILL else Paint.Style.STROKE
        canvas?.drawCircle(x, y, radius, paint)
    }
}
