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
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    val height: Int
        get() = screenHeight

    fun setHeight(height: Int) {
        screenHeight = height
    }

    fun setCanvas(canvas: Canvas) {
        this.canvas = canvas
    }

    fun paintCircle(x: Float, y: Float, radius: Float, color: Int) {
        paint.color = color
        canvas?.drawCircle(x, y, radius, paint)
    }
}
