/*
 * Gives activities a navigation drawer around their own content. onCreate installs drawer_activity
 * through the inherited setContentView, and later setContentView calls from subclasses are routed
 * into the drawer_frame container. onCreate also shows the app version in the header, pads the
 * navigation view for the system bars and makes this activity the click listener of each top-level
 * menu item. onMenuItemClick turns the chosen item into an intent, closes the drawers and starts
 * that activity. The toggle is created in onCreate and is then used by onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected, so it must exist before they run.
 */
package net.priredex.www.priredex.core

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.category.CategoryActivity
import net.priredex.www.priredex.features.favorites.FavoriteActivity
import net.priredex.www.priredex.features.history.HistoryActivity
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.settings.SettingsActivity
import net.priredex.www.priredex.features.teambuilder.TeamBuilderActivity

abstract class DrawerActivity : BaseActivity(), MenuItem.OnMenuItemClickListener {
    /**
     * Holds subclass content; it stays null until onCreate finds it, and until then the
     * setContentView overrides add nothing.
     */
    private var _drawerFrame: FrameLayout? = null
    private lateinit var _drawerLayout: DrawerLayout
    private lateinit var _drawerToggle: ActionBarDrawerToggle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the superclass method directly, because this class's overrides would try to add the
        // layout to _drawerFrame, which is still null here.
        super.setContentView(R.layout.drawer_activity)
        _drawerFrame = findViewById(R.id.drawer_frame)
        val navigationView = findViewById<NavigationView>(R.id.navview)
        val header = navigationView.getHeaderView(0)
        val tv = header.findViewById<TextView>(R.id.version)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        tv.text = "Versión $version"
        _drawerLayout = findViewById(R.id.drawer_layout)
        _drawerToggle = ActionBarDrawerToggle(this, _drawerLayout, 0, 0)
        _drawerLayout.addDrawerListener(_drawerToggle)
        // Applies the top and bottom system bar insets as padding so the header and last items are
        // not hidden under the bars, and passes the insets on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(navigationView) { v: View, insets: WindowInsetsCompat ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }
        //Listener for menu items
        val numOfMenuItems = navigationView.menu.size()
        // Menu.size and getItem cover only top-level items, so this loop does not reach items
        // nested in submenus.
        for (i in 0 until numOfMenuItems) {
            val item = navigationView.menu.getItem(i)
            item.setOnMenuItemClickListener(this)
        }
    }

    /**
     * Syncing after restore makes the toggle icon match whether the drawer was left open.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        _drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        _drawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * The frame is passed as the parent only so the right layout params are resolved, with
     * attachToRoot false, and the view is then added to fill the frame. Each call adds another
     * child and does not replace earlier content.
     */
    override fun setContentView(layoutResId: Int) {
        if (_drawerFrame != null) {
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val params = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            val view = inflater.inflate(layoutResId, _drawerFrame as ViewGroup, false)
            _drawerFrame!!.addView(view, params)
        }
    }

    override fun setContentView(view: View) {
        if (_drawerFrame != null) {
            val params = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            _drawerFrame!!.addView(view, params)
        }
    }

    /**
     * Keeps the caller's params, unlike the single-argument overload, which always fills the
     * frame.
     */
    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        _drawerFrame?.addView(view, params)
    }

    /**
     * The drawer toggle gets the first chance to handle the home button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The intent defaults to MainActivity. Most items only set a page title that is sent as the
     * "page" extra, while the others replace the intent with another activity. For example,
     * seccion_tipo opens MainActivity with page "Tipo", opcion_fav opens FavoriteActivity with no
     * extra, and an unmatched id opens MainActivity with no extra.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        var intent: Intent
        intent = Intent(applicationContext, MainActivity::class.java)
        // These flags belong to the MainActivity intent only; a branch below that assigns a new
        // Intent drops them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        var page: String? = null
        when (item.itemId) {
            R.id.opcion_inicio -> page = "PrireDex"
            R.id.opcion_pokemon -> page = "Pokerandom"
            R.id.opcion_aleatoria -> page = "Aleatoria"
            R.id.info_app -> page = "PrireDex:Aplicación para Android"
            R.id.opcion_fav -> intent = Intent(applicationContext, FavoriteActivity::class.java)
            R.id.opcion_his -> intent = Intent(applicationContext, HistoryActivity::class.java)
            R.id.opcion_settings -> intent = Intent(applicationContext, SettingsActivity::class.java)
            R.id.opcion_team_builder -> intent = Intent(applicationContext, TeamBuilderActivity::class.java)
            R.id.seccion_poke -> page = "Lista de Pokémon"
            R.id.seccion_juegos -> page = "Lista de videojuegos por generación"
            R.id.seccion_mec -> page = "Mecánica de combate"
            R.id.seccion_manga -> page = "Lista de capítulos de Pocket Monsters Special"
            R.id.seccion_nat -> page = "Naturaleza"
            R.id.seccion_jcc -> page = "Lista de expansiones del Juego de Cartas Coleccionables Pokémon"
            R.id.seccion_ep -> page = "Lista de episodios"
            R.id.seccion_legend -> page = "Pokémon legendario"
            R.id.seccion_tipo -> page = "Tipo"
            R.id.seccion_guias -> {
                intent = Intent(applicationContext, CategoryActivity::class.java)
                intent.putExtra("category", "Categoría:Guías y manuales")
            }
        }
        if (page != null) {
            intent.putExtra("page", page)
        }
        // Only some layouts have a table-of-contents drawer. When it is missing, the null lookup
        // throws here and the exception is caught, so navigation still goes ahead.
        try {
            findViewById<DrawerLayout>(R.id.drawer_layout_toc).closeDrawer(GravityCompat.END)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        _drawerLayout.closeDrawers()
        startActivity(intent)
        // Returning false marks the click as not consumed, so the menu goes on with its normal
        // handling.
        return false
    }
}
