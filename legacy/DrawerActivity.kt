/*
 * Base activity that places each subclass layout inside a navigation drawer and turns drawer menu
 * taps into activity launches. onCreate installs the drawer layout and finds its content frame;
 * the setContentView overloads then add subclass views into that frame, so a subclass must call
 * setContentView after super.onCreate, since earlier calls find no frame and are ignored.
 * ActionBarDrawerToggle keeps the toolbar button in step with the drawer across restore and
 * configuration changes. onMenuItemClick maps each item to MainActivity with a page extra or to
 * another activity, closes the drawers and starts it.
 */
package net.priredex.www.priredex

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
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

abstract class DrawerActivity : BaseActivity(), MenuItem.OnMenuItemClickListener {
    private var mDrawerLayout: DrawerLayout? = null
    private var viewStub: FrameLayout? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super is used so the drawer layout becomes the window content directly, instead of going
        // through the overrides below, which would find viewStub still null.
        super.setContentView(R.layout.activity_drawer)
        viewStub = findViewById(R.id.drawer_frame)
        val navigationView = findViewById<NavigationView>(R.id.navview)
        val header = navigationView.getHeaderView(0)
        val versionText = header.findViewById<TextView>(R.id.version)
        versionText.text = "Versión 4.9.1"
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerToggle = ActionBarDrawerToggle(this, mDrawerLayout, 0, 0)
        mDrawerLayout!!.addDrawerListener(mDrawerToggle!!)
        val menu = navigationView.menu
        val size = menu.size()
        // Each item directly in the menu gets this activity as its click listener.
        for (i in 0 until size) {
            menu.getItem(i).setOnMenuItemClickListener(this)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Run after restore so the toggle's indicator matches whether the drawer was left open.
        mDrawerToggle!!.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun setContentView(layoutResID: Int) {
        if (viewStub != null) {
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val view = inflater.inflate(layoutResID, viewStub, false)
            viewStub!!.addView(view, params)
        }
    }

    override fun setContentView(view: View) {
        if (viewStub != null) {
            val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            viewStub!!.addView(view, params)
        }
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        if (viewStub != null) {
            viewStub!!.addView(view, params)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes taps on the home button to open or close the drawer; other items go
        // to the base handling.
        return mDrawerToggle!!.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        var intent: Intent = Intent(applicationContext, MainActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only added on API 26 and above: an existing MainActivity is brought forward with the
            // activities above it cleared, instead of a new copy being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        var page: String? = null
        when (item.itemId) {
            R.id.opcion_inicio -> {
                page = "PrireDex"
            }
            R.id.opcion_aleatoria -> {
                page = "Aleatoria"
            }
            R.id.opcion_pokemon -> {
                page = "Pokerandom"
            }
            // Replacing the intent drops the flags set above, and page stays null so no page extra
            // is added.
            R.id.opcion_fav -> intent = Intent(applicationContext, FavoriteActivity::class.java)
            R.id.opcion_his -> intent = Intent(applicationContext, HistoryActivity::class.java)
            R.id.opcion_settings -> intent = Intent(applicationContext, SettingsActivity::class.java)
            R.id.seccion_poke -> {
                page = "Lista de Pokémon"
            }
            R.id.seccion_tipo -> {
                page = "Tipo"
            }
            R.id.seccion_nat -> {
                page = "Naturaleza"
            }
            R.id.seccion_juegos -> {
                page = "Lista de videojuegos por generación"
            }
            R.id.seccion_guias -> {
                // Guides open CategoryActivity with the category title as its extra instead of a
                // page.
                intent = Intent(applicationContext, CategoryActivity::class.java)
                intent.putExtra("category", "Categoría:Guías y manuales")
            }
            R.id.seccion_ep-> {
                page = "Lista de episodios"
            }
            R.id.seccion_pelicula -> {
                page = "Películas"
            }
            R.id.seccion_manga -> {
                page = "Lista de capítulos de Pocket Monsters Special"
            }
            R.id.seccion_jcc -> {
                page = "Lista de expansiones del Juego de Cartas Coleccionables Pokémon"
            }
            R.id.info_app -> {
                page = "PrireDex:Aplicación para Android"
            }
        }
        // An item id not matched above still opens MainActivity, without a page extra.
        if (page != null) {
            intent.putExtra("page", page)
        }
        try {
            // The table-of-contents drawer exists only in some layouts; when it is absent the
            // lookup yields null, and the exception from closeDrawer is caught so navigation
            // continues.
            val tocDrawer = findViewById<DrawerLayout>(R.id.drawer_layout_toc)
            tocDrawer.closeDrawer(GravityCompat.END)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mDrawerLayout!!.closeDrawers()
        startActivity(intent)
        // Returning false reports the click as not consumed, leaving it to any other menu
        // handling.
        return false
    }

}
