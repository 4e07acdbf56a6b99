/*
 * Draws the AR overlay on each frame by pointing the shared paintScreen at the current canvas.
 * dataView then renders it with the global azimuth, pitch and roll. dataView is set up once, on
 * the first draw.
 */
package pl.renbelio.koscian.ARView

import android.content.Context
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout
import pl.renbelio.koscian.ARView.ARView.Companion.azimuth
import pl.renbelio.koscian.ARView.ARView.Companion.dataView
import pl.renbelio.koscian.ARView.ARView.Companion.paintScreen
import pl.renbelio.koscian.ARView.ARView.Companion.pitch
import pl.renbelio.koscian.ARView.ARView.Companion.roll

class RadarMarkerView(context: Context, var displayMetrics: DisplayMetrics, rel: RelativeLayout) : View(context) {
    var arView: ARView = context as ARView
    var upperLayoutView: RelativeLayout? = null

    init {
        this.upperLayoutView = rel
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paintScreen.width = canvas.width
        paintScreen.setHeight(canvas.height)
        paintScreen.setCanvas(canvas)
        if (!dataView.isInited) {
            // Throws if ARView's camera is still null, so the camera surface must exist before the
            // first draw.
            dataView.init(paintScreen.width, paintScreen.height, arView.camera!!, displayMetrics, upperLayoutView!!)
        }
        dataView.draw(paintScreen, azimuth, pitch, roll)
    }
}
