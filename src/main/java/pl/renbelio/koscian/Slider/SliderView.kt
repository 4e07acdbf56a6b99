package pl.renbelio.koscian.Slider

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Photo pager of the track details. [fragment] holds one FragmentSlider per picture found.
 */
class SliderView(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    val fragment = ArrayList<Fragment>()

    /**
     * The adapter wraps around its pictures, so with none there is nothing to page through.
     */
    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(if (fragment.isEmpty()) null else adapter)
    }
}
