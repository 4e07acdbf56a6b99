/*
 * Fills the container with one dot per page and keeps only the current page's dot opaque.
 * setPageCount must come before show, which builds that many dots, replaces every page listener on
 * the slider with this one and marks the current item at once.
 */
package pl.renbelio.koscian.Slider

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import pl.renbelio.koscian.Utils.ViewUtil

/**
 * A row of dots in [container], one per picture of [slider]; the dot of the shown picture is opaque.
 */
class IndikatorSlider(private val context: Context, private val container: LinearLayout, private val slider: SliderView, private val drawable: Int) : ViewPager.SimpleOnPageChangeListener() {

    private var pageCount = 0

    fun setPageCount(pageCount: Int) {
        this.pageCount = pageCount
    }

    fun show() {
        container.removeAllViews()
        val size = ViewUtil.dp2px(8f)
        for (i in 0 until pageCount) {
            val dot = ImageView(context)
            dot.setImageResource(drawable)
            val params = LinearLayout.LayoutParams(size, size)
            params.setMargins(size / 2, 0, size / 2, 0)
            container.addView(dot, params)
        }
        slider.clearOnPageChangeListeners()
        slider.addOnPageChangeListener(this)
        onPageSelected(slider.currentItem)
    }

    override fun onPageSelected(position: Int) {
        for (i in 0 until container.childCount) {
            // The modulo folds a position past the last page back onto a dot: with 3 pages,
            // position 4 lights dot 1.
            container.getChildAt(i).alpha = if (i == position % pageCount) 1f else 0.4f
        }
    }
}
