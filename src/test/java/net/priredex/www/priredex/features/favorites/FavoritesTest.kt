/*
 * Exercises favourites under Robolectric: saving a page writes a .mht holding its HTML and a .srl
 * into filesDir, removing or deleting drops both, FavoriteActivity lists what is saved, and
 * without a network MainActivity reads the .mht instead of the wiki. ArchivingWebView makes
 * saveWebArchive write the last HTML handed to the WebView, so the archive's content can be
 * checked. setUp puts the test online and pauses the Choreographer, so frames arrive only when
 * idle() moves the clock. open() goes through RoutingActivity before each MainActivity.
 */
package net.priredex.www.priredex.features.favorites

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.time.Duration
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.main.RoutingActivity
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.StandIns

/**
 * Favourites: saved from the page's menu for offline reading, removed, listed, opened and deleted
 * from the list; and read back without a connection.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FavoritesTest.ArchivingWebView::class])
class FavoritesTest {

    /**
     * Robolectric's WebView writes no web archive: this one writes the page it was handed, so the
     * saved file is there for the app to find and read back.
     */
    @Implements(WebView::class)
    class ArchivingWebView : ShadowWebView() {
        /**
         * Replaces WebView.saveWebArchive(String) at the path the app chooses;
         * lastLoadDataWithBaseURL must already be set, or reading its data throws.
         */
        @Implementation
        protected fun saveWebArchive(filename: String) = File(filename).writeText(lastLoadDataWithBaseURL.data)
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters rather than stored values, so each read builds the File afresh; the names are the
     * ones saving Pikachu produces.
     */
    private val mht get() = File(app.filesDir, "Pikachu.mht")
    private val srl get() = File(app.filesDir, "Pikachu.srl")

    @Before
    fun setUp() {
        online()
        // While paused, the Choreographer sends frames only as the looper clock advances, which is
        // why idle() runs the clock instead of idling plainly.
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun savesRemovesListsOpensAndDeletesAFavourite() {
        val main = open("Pikachu")
        // The archive is written during the click itself, so the files are checked without
        // waiting.
        shadowOf(main).clickMenuItem(R.id.action_save)
        assertTrue(mht.readText().contains("<b>Pikachu</b>") && srl.exists())
        waitUntil { snackbar(main) == "Pikachu guardado en Favoritos" }
        // A second of clock lets the toolbar menu be rebuilt with remove shown and save hidden.
        idle(1000)
        val menu = main.findViewById<MaterialToolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.action_remove).isVisible && !menu.findItem(R.id.action_save).isVisible)
        shadowOf(main).clickMenuItem(R.id.action_remove)
        assertFalse(mht.exists() || srl.exists())
        // Saved again so the list below has one entry.
        shadowOf(main).clickMenuItem(R.id.action_save)

        val favourites = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val list = favourites.findViewById<ListView>(R.id.fileList)
        // The adapter holds page names, without the file extensions.
        assertEquals(listOf("Pikachu"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        val size = favourites.resources.displayMetrics
        // Robolectric does not lay out the window by itself; measuring and laying out the root at
        // screen size creates the list's rows, so getChildAt(0) is non-null.
        list.rootView.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY))
        list.rootView.layout(0, 0, size.widthPixels, size.heightPixels)
        val row = list.getChildAt(0)
        // Tapping the label opens that page, its name passed as the page extra.
        row.findViewById<TextView>(R.id.label).performClick()
        assertEquals("Pikachu", shadowOf(favourites).nextStartedActivity.getStringExtra("page"))
        // The row's delete button removes both files and the adapter's item at once; the snackbar
        // follows later.
        row.findViewById<ImageButton>(R.id.delete_btn).performClick()
        assertFalse(mht.exists() || srl.exists())
        assertEquals(0, list.adapter.count)
        waitUntil { favourites.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == "Pikachu borrado de Favoritos" }
    }

    @Test
    fun withoutConnectionASavedFavouriteIsReadOfflineAndAnotherPageFails() {
        // Saved while online, so an archive exists before the connection is cut.
        shadowOf(open("Pikachu")).clickMenuItem(R.id.action_save)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Empty NetworkCapabilities on the active network are what the app reads as no connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        // rendered = false because offline the page is loaded by URL from the .mht file rather
        // than through loadDataWithBaseURL, so that wait would never end.
        val main = open("Pikachu", rendered = false)
        assertEquals("file://" + mht.path, shadowOf(main.myWebView).lastLoadedUrl)
        assertEquals("Pikachu", main.findViewById<TextView>(R.id.textTitle).text.toString())
        // The section list still has five entries offline, the same count MainActivityTest sees
        // for this page online.
        assertEquals(5, main.findViewById<RecyclerView>(R.id.rvSections).adapter!!.itemCount)
        waitUntil { snackbar(main) == "Estás leyendo una versión sin conexión de este artículo" }

        // Connected, but the wiki can't be reached and the linked page was never stored: that
        // page fails, rather than the saved one being shown again.
        online()
        // StandIns stays stopped only inside the try; finally starts it again, so a failed wait
        // does not leave it stopped for later tests.
        StandIns.stop()
        try {
            // Mew has no .mht, so there is nothing stored to fall back to and the no-connection
            // message is shown.
            main.loadLink("https://www.priredex.net/wiki/Mew")
            waitUntil { snackbar(main) == NO_CONNECTION }
        } finally {
            StandIns.start()
        }
    }

    /** Starts the app at its launcher, then MainActivity on [page] as the favourites list does. */
    private fun open(page: String, rendered: Boolean = true): MainActivity {
        // RoutingActivity stores the scripts preference before starting MainActivity; the test
        // waits for that key, then reuses the intent it started with the page extra added.
        val routing = Robolectric.buildActivity(RoutingActivity::class.java).setup().get()
        waitUntil { app.getSharedPreferences("mypref", 0).contains("scripts") }
        val intent = shadowOf(routing).nextStartedActivity.putExtra("page", page)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
        // One frame of clock, in which the toolbar builds its menu.
        idle(100)
        // Rendered means HTML has been handed to the WebView and the refresh spinner has stopped.
        if (rendered) waitUntil { shadowOf(main.myWebView).lastLoadDataWithBaseURL != null && !main.swipeLayout.isRefreshing }
        return main
    }

    /**
     * null while no snackbar is showing, since its text view is not in the hierarchy then.
     */
    private fun snackbar(main: MainActivity) =
        main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Waits with the clock running, so the window's frames lift the barrier each traversal sets. */

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private companion object {
        // Compared in full, so any change to the message the app shows must be made here too.
        const val NO_CONNECTION = "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo"
    }
}
