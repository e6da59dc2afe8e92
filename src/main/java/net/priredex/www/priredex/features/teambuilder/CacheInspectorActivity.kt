/*
 * Shows the repository's cached moves and abilities on two tabbed pages and lets the user reload
 * them. On each creation, including after recreation, it hands this activity to the repository and
 * asks for a full load. It then wires a pager to the tabs and shows the repository's loading state
 * in the toolbar subtitle while the activity is started. The refresh menu item clears the cache
 * and requests another load. Each list page watches the same loading state and reloads its items
 * when a load finishes without error.
 */
package net.priredex.www.priredex.features.teambuilder

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity

class CacheInspectorActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cache_inspector)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Inspector de caches"
            setDisplayHomeAsUpEnabled(true)
        }

        // The repository receives this activity before the load is requested.
        PrireDexDataRepository.init(this)
        PrireDexDataRepository.loadAllData()

        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val tabTitles = listOf(
            "Movimientos",
            "Habilidades"
        )

        viewPager.adapter = CachePagerAdapter(this, tabTitles.size)
        // With the limit equal to the tab count, both pages stay alive, so the hidden tab also
        // keeps collecting loading updates while started.
        viewPager.offscreenPageLimit = tabTitles.size

        // Titles are looked up by position, so their order must match createFragment: 0 is moves
        // and 1 is abilities.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()

        lifecycleScope.launch {
            // Collection stops when the activity stops and starts again from the current state
            // when it returns to started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PrireDexDataRepository.loadingState.collect { state ->
                    supportActionBar?.subtitle = when {
                        // While a load runs, the subtitle shows its current task. After an error
                        // it shows at most the first 40 characters of the message. A clean finish
                        // clears the subtitle.
                        !state.isFinished -> state.currentTask
                        state.isError     -> "Error: ${state.errorMessage.take(40)}"
                        else              -> null
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cache_inspector, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh_cache -> {
                // The toast appears at once, not when the new load ends; the subtitle and the list
                // pages follow the load through loadingState.
                PrireDexDataRepository.clearCache()
                PrireDexDataRepository.loadAllData()
                Toast.makeText(this, "Actualizando datos...", Toast.LENGTH_SHORT).show()
                true
            }
            android.R.id.home -> {
                // The toolbar's up arrow acts like the back button.
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private inner class CachePagerAdapter(activity: FragmentActivity, private val count: Int) :
        FragmentStateAdapter(activity) {
        override fun getItemCount() = count
        /**
         * Every position other than 0 gives the abilities page.
         */
        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> CacheMovesFragment()
            else -> CacheAbilitiesFragment()
        }
    }
}
