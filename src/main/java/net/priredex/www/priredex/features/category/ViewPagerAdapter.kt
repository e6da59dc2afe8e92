/*
 * Supplies the tab fragments to a ViewPager2: positions 0 to 2 map to CategoryFragment0 to
 * CategoryFragment2, and any other position, in practice 3, to CategoryFragment3.
 */
package net.priredex.www.priredex.features.category

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Must match the branches in createFragment; a larger count would repeat CategoryFragment3.
 */
private const val NUM_TABS = 4

class ViewPagerAdapter (fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> CategoryFragment0()
            1 -> CategoryFragment1()
            2 -> CategoryFragment2()
            else -> CategoryFragment3()
        }
    }
    override fun getItemCount(): Int {
        return NUM_TABS
    }
}
