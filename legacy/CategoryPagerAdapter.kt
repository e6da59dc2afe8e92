/*
 * Supplies four category tabs, creating a new fragment of a separate class for each position 0 to
 * 3; getCount fixes the tab count at NUM_TABS, and any other position falls back to the first
 * tab's fragment.
 */
package net.priredex.www.priredex

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

private const val NUM_TABS = 4

class CategoryPagerAdapter internal constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                CategoryFragment()
            }
            1 -> {
                CategoryFragment1()
            }
            2 -> {
                CategoryFragment2()
            }
            3 -> {
                CategoryFragment3()
            }
            else -> CategoryFragment()
        }
    }

    override fun getCount(): Int = NUM_TABS
}
