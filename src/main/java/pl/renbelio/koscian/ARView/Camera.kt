/*
 * Turns a view angle in radians into a focal distance in pixels, based on the view width.
 */
package pl.renbelio.koscian.ARView

class Camera @JvmOverloads constructor(var width: Int, var height: Int, init: Boolean = true) {

    internal var viewAngle: Float = 0f

    internal var dist: Float = 0f //отстояние линз от матрицы



    fun setViewAngle(viewAngle: Float) {
        this.viewAngle= viewAngle
        // Half width over the tangent of half the angle, so width 640 and angle pi/2 give 320.
        dist = (width / 2).toFloat() / Math.tan((viewAngle / 2).toDouble()).toFloat()
    }

    /**
     * Computes from the width argument rather than the stored width.
     */
    fun setViewAngle(width: Int, height: Int, viewAngle: Float) {
        this.viewAngle= viewAngle
        dist = (width / 2).toFloat() / Math.tan((viewAngle / 2).toDouble()).toFloat()
    }

    override fun toString(): String {
        return " "
    }

    companion object {

        var DEFAULT_VIEW_ANGLE = Math.toRadians(45.0).toFloat()
    }


}
