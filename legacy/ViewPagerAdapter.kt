/*
 * Gives a ViewPager2 a fixed count of four pages and creates a fresh fragment for a position on
 * demand. Positions 0 to 2 map directly, and any other position yields CategoryFragment3.
 */
package net.priredex.www.priredex

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount(): Int = 4

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> CategoryFragment0()
        1 -> CategoryFragment1()
        2 -> CategoryFragment2()
        else -> CategoryFragment3()
    }
}
