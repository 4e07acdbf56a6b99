/*
 * Supplies the five fixed pages of the main ViewPager, which are list, map, QR code, info and
 * number entry, together with tab titles taken from string resources. getItem, getPageTitle and
 * getCount agree on positions 0 to 4. NUMBER_OF_FRAGMENTS must match the number of when branches
 * in both lookups.
 */
package pl.renbelio.koscian.Adapters

import android.annotation.SuppressLint
import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import pl.renbelio.koscian.R
import pl.renbelio.koscian.fragment.InfoPageFragment
import pl.renbelio.koscian.fragment.ListPageFragment
import pl.renbelio.koscian.fragment.MapPageFragment
import pl.renbelio.koscian.fragment.PutNumberPageFragment
import pl.renbelio.koscian.fragment.QrCodePageFragment

@SuppressLint("RestrictedApi")
class ViewPagerAdapter(private val context: Context, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * A null from page, whether from a position beyond 4 or a failed construction, becomes a
     * NullPointerException here through the non-null assertion.
     */
    override fun getItem(position: Int): Fragment = page(position)!!

    private fun page(position: Int): Fragment? {
        // returns the fragment to display for each page
        return try {
            // Positions outside 0..4 give null. A failure while constructing a page also gives
            // null.
            when (position) {
                0 -> ListPageFragment()
                1 -> MapPageFragment()
                2 -> QrCodePageFragment()
                3 -> InfoPageFragment()
                4 -> PutNumberPageFragment()

                else -> null
            }
        } catch (err: Error) {
            null
        } catch (e: Exception) {
            null
        }

    }

    /**
     * Positions outside 0..4, and any error while reading the string resource, give a null title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        // used to display the page title for each tab
        return try {
            when (position) {
                0 -> context.getString(R.string.button_nav_list)
                1 -> context.getString(R.string.button_nav_map)
                2 -> context.getString(R.string.button_nav_qr)
                3 -> context.getString(R.string.button_nav_info)
                4 -> context.getString(R.string.button_nav_key)

                else -> null
            }
        } catch (err: Error) {
            null
        } catch (e: Exception) {
            null
        }

    }

    override fun getCount(): Int {
        // returns the number of views
        return NUMBER_OF_FRAGMENTS
    }

    companion object {
        /**
         * Read by getCount, so the positions passed to getItem and getPageTitle range from 0 to
         * this value minus one.
         */
        private const val NUMBER_OF_FRAGMENTS = 5
    }

}
