package pl.renbelio.koscian.ARView

import android.app.Activity

object Compatibility {

    /**
     * The screen's rotation from its natural orientation, as a Surface.ROTATION_* value (1 is 90°).
     */
    fun getRotation(activity: Activity): Int {
        return activity.windowManager.defaultDisplay.rotation
    }
}
