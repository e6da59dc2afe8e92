/*
 * Shows one category's title above a four-tab pager, taking the category from the intent extra or
 * from a name saved to preferences just before a theme-driven recreate. The current category lives
 * in the file-level categoryToLoad, which the companion's category getter exposes, and each
 * instance keeps its own copy in shownCategory. On resume, if the stored night-mode setting
 * differs from the one this instance started with, the category is saved to preferences and the
 * activity is recreated so that onCreate restores it.
 */
package net.priredex.www.priredex

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class CategoryActivity : DrawerActivity() {
    /**
     * The category this instance displays, copied back into the shared categoryToLoad on every
     * resume.
     */
    private var shownCategory: String? = null
    /**
     * Night-mode value in effect at creation, read after BaseActivity.onCreate has refreshed it
     * from preferences.
     */
    private var mNightMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu)
        }
        mNightMode = BaseActivity.nightMode
        if (intent.hasExtra("category")) {
            categoryToLoad = intent.getStringExtra("category").toString()
        }
        //----------- restaurar categoría guardada antes de recrear
        val settings = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        // A saved name overrides the intent extra, and it is removed at once so that a later,
        // ordinary launch does not reuse it.
        if (settings.contains("savedCategory")) {
            categoryToLoad = settings.getString("savedCategory", "")
            val editor = settings.edit()
            editor.remove("savedCategory")
            editor.apply()
        }
        val pageTitle = findViewById<TextView>(R.id.textTitle)
        pageTitle.text = categoryToLoad
        shownCategory = categoryToLoad

        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val adapter = ViewPagerAdapter(supportFragmentManager, lifecycle)
        viewPager.adapter = adapter
        // Tab labels are looked up in tabsArray by position, so a position past its four entries
        // would throw.
        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int -> tab.text =
            tabsArray[position] }.attach()
    }

    override fun onResume() {
        super.onResume()
        // Another CategoryActivity may have changed the shared category; tabs created from now on
        // read this one's.
        categoryToLoad = shownCategory

        //dayNight
        val sharedPreferences = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        // Differs only when night mode was toggled after this instance was created, and recreate
        // then reapplies the theme through BaseActivity.onCreate.
        if (sharedPreferences.getBoolean("nightMode", false) != mNightMode) {
            //--------- salvar nombre de categoria
            val editor = getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
            editor.putString("savedCategory", categoryToLoad)
            editor.apply()
            recreate()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        val category: String?
            get() = categoryToLoad
    }

}

val tabsArray = arrayOf("Info.", "Subcategorías", "Páginas", "Archivos")
/**
 * The fallback category when neither an extra nor a saved name is given; it is file-level, so
 * every CategoryActivity shares this one value.
 */
var categoryToLoad : String? = "Categoría:Índice de categorías"
