/*
 * Checks MainActivity's navigation drawer. The header must show the version, the menu must hold
 * exactly the listed items, and for each item in menu order the drawer is opened from the
 * toolbar's home button, the item is chosen, and the test waits until the drawer is gone before
 * reading the started intent. Wiki pages must reopen MainActivity with the page title and the
 * clear-top and single-top flags. Other screens must start their own activity, and the guides
 * entry must also carry its category extra.
 */
package net.priredex.www.priredex.core

import android.content.Intent
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.category.CategoryActivity
import net.priredex.www.priredex.features.favorites.FavoriteActivity
import net.priredex.www.priredex.features.history.HistoryActivity
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.settings.SettingsActivity
import net.priredex.www.priredex.features.teambuilder.TeamBuilderActivity
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The navigation drawer: every item opens its page or screen. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @Test
    fun everyDrawerItemOpensItsPageOrScreen() {
        online()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val nav = main.findViewById<NavigationView>(R.id.navview)
        assertEquals("Versión 5.3.0", nav.getHeaderView(0).findViewById<TextView>(R.id.version).text)

        // Items that open a wiki page, each mapped to the title MainActivity must receive in its
        // "page" extra.
        val pages = mapOf(R.id.opcion_inicio to "PrireDex", R.id.opcion_pokemon to "Pokerandom",
            R.id.opcion_aleatoria to "Aleatoria", R.id.info_app to "PrireDex:Aplicación para Android",
            R.id.seccion_poke to "Lista de Pokémon", R.id.seccion_juegos to "Lista de videojuegos por generación",
            R.id.seccion_mec to "Mecánica de combate", R.id.seccion_manga to "Lista de capítulos de Pocket Monsters Special",
            R.id.seccion_nat to "Naturaleza",
            R.id.seccion_jcc to "Lista de expansiones del Juego de Cartas Coleccionables Pokémon",
            R.id.seccion_ep to "Lista de episodios", R.id.seccion_legend to "Pokémon legendario", R.id.seccion_tipo to "Tipo")
        // Items that open another activity, each mapped to that activity's class.
        val screens = mapOf(R.id.opcion_fav to FavoriteActivity::class.java, R.id.opcion_his to HistoryActivity::class.java,
            R.id.opcion_settings to SettingsActivity::class.java, R.id.opcion_team_builder to TeamBuilderActivity::class.java,
            R.id.seccion_guias to CategoryActivity::class.java)
        // The size check catches a menu item missing from both maps; in the loop below such an id
        // would reach screens[id]!! and throw.
        assertEquals(pages.size + screens.size, nav.menu.size())

        for (i in 0 until nav.menu.size()) {
            val id = nav.menu.getItem(i).itemId
            // The toolbar's menu button opens the drawer; the item closes it and opens its target.
            // (computeScroll stands in for the draw passes that slide the drawer.)
            main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
            // The item is chosen only once the drawer is fully open, so each pass starts from the
            // same state.
            waitUntil { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
            nav.menu.performIdentifierAction(id, 0)
            waitUntil { drawer.computeScroll(); !drawer.isDrawerVisible(GravityCompat.START) }
            // nextStartedActivity takes the intent off the queue, so each pass reads only the one
            // its own item started.
            val next = shadowOf(main).nextStartedActivity
            if (id in pages) {
                assertEquals(MainActivity::class.java.name, next.component?.className)
                assertEquals(pages[id], next.getStringExtra("page"))
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
            } else {
                assertEquals(screens[id]!!.name, next.component?.className)
                if (id == R.id.seccion_guias) assertEquals("Categoría:Guías y manuales", next.getStringExtra("category"))
            }
        }
    }

    /** Runs the main looper with the clock moving (the drawer slides) until [done] holds. */
}
