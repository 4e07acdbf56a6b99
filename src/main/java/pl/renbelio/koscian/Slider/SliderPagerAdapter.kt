/*
 * Gives a pager a practically endless run of slides by reporting a huge count and, for each
 * position, building a new FragmentSlider from the image path held by the list fragment at
 * position modulo list size.
 */
package pl.renbelio.koscian.Slider

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

class SliderPagerAdapter(fm: FragmentManager, fragments: List<Fragment>) : FragmentStatePagerAdapter(fm) {

    val TAG = "SliderPagerAdapter"
    var mFragments: List<Fragment> = ArrayList()

    init {
        mFragments = fragments;
    }


    override fun getItem(position: Int): Fragment {
        // Wrap around so the slider can scroll endlessly
        val index = position % mFragments.size
        // Each list fragment must carry a "params" string argument, the key FragmentSlider uses,
        // or the !! throws; with three fragments, position 7 reads index 1.
        return FragmentSlider.newInstance(mFragments.get(index).arguments!!.getString("params"))
    }



    override fun getCount(): Int {
       // An empty fragment list makes getItem's modulo throw ArithmeticException.
       return Integer.MAX_VALUE
    }


}
