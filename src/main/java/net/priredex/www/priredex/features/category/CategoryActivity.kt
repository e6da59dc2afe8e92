/*
 * Shows one category in four tabs held by a ViewPager2, with tab titles taken from tabsArray. The
 * category comes from the file-level categoryToLoad, which the "category" intent extra overrides,
 * and a "savedCategory" preference overrides both. That preference is written just before a
 * night-mode recreate. The chosen name is copied to shownCategory and written back to
 * categoryToLoad on every resume, and the companion's category property exposes it. When the
 * stored nightMode no longer matches the mode this screen was built with, the category is saved
 * and the activity is recreated on the same category.
 */
package net.priredex.www.priredex.features.category

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.core.DrawerActivity

class CategoryActivity : DrawerActivity() {
    private var shownCategory: String? = null
    // Each screen keeps the mode it was themed with, so one behind another still sees a change.
    private var mNightMode = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.category_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu)
        }
        mNightMode = BaseActivity.nightMode
        if (intent.hasExtra("category")) {
            categoryToLoad = intent.getStringExtra("category").toString()
        }
        val settings: SharedPreferences = getSharedPreferences("mypref", MODE_PRIVATE)
        // The saved value beats the intent extra and is removed once read, so only the instance
        // recreated after a theme change uses it. For example, "Categoría:X" is saved, read after
        // recreate() and cleared, and the next launch uses its own extra.
        if (settings.contains("savedCategory")) {
            // Load category name
            categoryToLoad = settings.getString("savedCategory", "")
            // Delete savedCategory
            val editor: SharedPreferences.Editor = getSharedPreferences("mypref", MODE_PRIVATE).edit()
            editor.remove("savedCategory")
            editor.apply()
        }
        findViewById<TextView>(R.id.textTitle).text = categoryToLoad
        shownCategory = categoryToLoad
        val viewPager2 = findViewById<ViewPager2>(R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager, lifecycle)
        viewPager2.adapter = viewPagerAdapter
        // Tab i is titled tabsArray[i], so tab 1 reads "Subcategorías".
        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, i: Int -> tab.text = tabsArray[i] }
        val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager2, tabConfigurationStrategy)
        tabLayoutMediator.attach()
    }

    override fun onResume() {
        super.onResume()
        // Another CategoryActivity may have changed the shared category; tabs created from now on
        // read this one's.
        categoryToLoad = shownCategory
        val settings = getSharedPreferences("mypref", MODE_PRIVATE)
        val nightMode = settings.getBoolean("nightMode", false)
        if (nightMode != mNightMode) {
            val editor: SharedPreferences.Editor = settings.edit()
            // Save categoryToLoad in settings
            editor.putString("savedCategory", categoryToLoad)
            editor.apply()
            // Recreating rebuilds the screen with the new theme, and the savedCategory written
            // just above brings it back to the same category in onCreate.
            recreate()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's home button (shown with a menu icon) acts as a back press.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        val category: String?
            get() = categoryToLoad
    }
}

/**
 * The position of each title is the index of the tab it labels.
 */
val tabsArray = arrayOf("Info.", "Subcategorías", "Páginas", "Archivos")
/**
 * Shared file-level state: the category of the CategoryActivity opened or resumed last; the index
 * category is the default.
 */
var categoryToLoad: String? = "Categoría:Índice de categorías"
