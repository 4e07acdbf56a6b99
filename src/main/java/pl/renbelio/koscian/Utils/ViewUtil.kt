package pl.renbelio.koscian.Utils

import android.content.res.Resources

object ViewUtil {

    /**
     * Converts density-independent pixels to whole pixels of this screen, rounded to the nearest.
     */
    fun dp2px(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }
}
