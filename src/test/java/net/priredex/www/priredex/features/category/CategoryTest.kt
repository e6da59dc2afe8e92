/*
 * Exercises CategoryActivity against the servers StandIns starts. Each test opens a category
 * through its extra and selects tabs by position, finding their fragments by the tags "f0" to
 * "f3". It then drives lists, dialogs, WebView links, pull-to-refresh and the lifecycle while
 * waitUntil turns the main looper. The helpers read rows by binding fresh view holders, and they
 * switch StandIns between answering, stopped and failing with 503.
 */
package net.priredex.www.priredex.features.category

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.RequestQueue
import com.google.android.material.tabs.TabLayout
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.image.ImageActivity
import net.priredex.www.priredex.features.main.MainActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.StandIns

/** The category browser: its Info, Subcategorías, Páginas and Archivos tabs. */
@RunWith(RobolectricTestRunner::class)
class CategoryTest {

    /**
     * Runs before each test, so every test starts online, with an emptied page cache and paused
     * frames.
     */
    @Before
    fun setUp() {
        online()
        // Frames advance with the clock only, so the refresh spinner can't keep the looper busy.
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun browsesFromTheInfoTabThroughSubcategoriesAndFiles() {
        // Tab 0 is the Info tab, showing the category's description in a WebView, and tab 3 is the
        // files grid.
        val activity = open("Categoría:Imágenes de Pokémon").get()
        assertEquals("Categoría:Imágenes de Pokémon", activity.findViewById<TextView>(R.id.textTitle).text)
        val info = tab(activity, 0).requireView().findViewById<WebView>(R.id.webView)
        waitUntil { shadowOf(info).lastLoadDataWithBaseURL != null }
        val html = shadowOf(info).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Esta categoría está dentro de:<ul><li><a href=\"/wiki/Categoría:Imágenes\""))

        val files = list(tab(activity, 3))
        waitUntil { rows(files).size == 6 }
        click(files, rows(files).indexOf("Pikachu.png"))
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, image.component?.className)
        assertEquals("Pikachu.png", image.getStringExtra("image"))

        // Back on the Info tab, the parent category's link, as the WebView reports it, opens it.
        val infoAgain = tab(activity, 0).requireView().findViewById<WebView>(R.id.webView)
        waitUntil { shadowOf(infoAgain).lastLoadDataWithBaseURL != null }
        // Calling shouldOverrideUrlLoading directly imitates a tap on the link, using the
        // percent-encoded URL a WebView reports.
        shadowOf(infoAgain).webViewClient.shouldOverrideUrlLoading(infoAgain, wikiUrl("Categoría:Imágenes"))
        val parentIntent = shadowOf(activity).nextStartedActivity
        assertEquals("Categoría:Imágenes", parentIntent.getStringExtra("category"))
        // The parent screen is built from the intent the link started, so its category comes from
        // that extra.
        val parent = Robolectric.buildActivity(CategoryActivity::class.java, parentIntent).setup().get()
        val subcats = list(tab(parent, 1))
        waitUntil { rows(subcats).size == 2 }
        assertEquals(listOf("Categoría:Iconos de tipo", "Categoría:Imágenes de Pokémon"), rows(subcats))
        click(subcats, 0)
        val next = shadowOf(parent).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, next.component?.className)
        assertEquals("Categoría:Iconos de tipo", next.getStringExtra("category"))
    }

    @Test
    fun pagesTabJumpsToASortKeyPrefixAndOpensAPage() {
        val activity = open("Categoría:Pokémon").get()
        val fragment = tab(activity, 2)
        val pages = list(fragment)
        waitUntil { "Bulbasaur" in rows(pages) }

        // The search button opens a dialog whose text field takes a sort-key prefix, and the
        // positive button reloads the list from that prefix.
        fragment.requireView().findViewById<View>(R.id.fab_search).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("S")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rows(pages).firstOrNull()?.startsWith("S") == true }
        // Every title compares at or after "S" in String order, so the list starts at the prefix
        // and may go on past it.
        assertTrue(rows(pages).all { it >= "S" })

        click(pages, rows(pages).indexOf("Snorlax"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("Snorlax", next.getStringExtra("page"))
    }

    @Test
    fun filesTabFetchesTheNextPageWithTheContinueToken() {
        val activity = open("Categoría:Iconos de tipo").get()
        val files = list(tab(activity, 3))
        // itemCount can include a cell that is not a file, which rows leaves out; the next check
        // requires exactly ten files.
        waitUntil { files.adapter!!.itemCount >= 10 }
        val firstPage = rows(files)
        assertEquals(10, firstPage.size) // gcmlimit=10

        // Scrolling far past the end reaches the last row, which makes the tab ask for the next
        // page.
        files.scrollBy(0, 100_000)
        waitUntil { rows(files).size == 18 }
        // The first ten stay in place and no file repeats, so the second page was appended rather
        // than reloaded from the start.
        assertEquals(firstPage, rows(files).take(10))
        assertEquals(rows(files).distinct(), rows(files))
    }

    @Test
    fun aScreenBehindAnotherFollowsANightModeChangedMeanwhile() {
        // A recreated screen's window is attached on its first frame.
        ShadowChoreographer.setPaused(false)
        val older = open("Categoría:Iconos de tipo")
        val olderBefore = older.get()
        older.pause().stop()
        // Night mode is switched on and a newer category screen opens in it.
        olderBefore.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putBoolean("nightMode", true).commit()
        open("Categoría:Imágenes de Pokémon").pause().stop()

        // Back on the older screen, it too is recreated in the new theme, on its own category.
        older.restart().start().resume()
        // A new activity instance behind the same controller shows that the screen was recreated.
        waitUntil { older.get() !== olderBefore }
        assertEquals("Categoría:Iconos de tipo", older.get().findViewById<TextView>(R.id.textTitle).text)
    }

    @Test
    @Config(qualifiers = "w120dp-h640dp")
    fun filesTabInAWindowNarrowerThanOneCellShowsOneColumn() {
        val activity = open("Categoría:Iconos de tipo").get()
        assertEquals(1, (list(tab(activity, 3)).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun tabsOpenedAfterVisitingAnotherCategoryStillListThisOne() {
        val electric = open("Categoría:Pokémon de tipo eléctrico")
        val info = tab(electric.get(), 0).requireView().findViewById<WebView>(R.id.webView)
        waitUntil { shadowOf(info).lastLoadDataWithBaseURL != null }
        shadowOf(info).webViewClient.shouldOverrideUrlLoading(info, wikiUrl("Categoría:Pokémon"))
        // The lifecycle calls follow the order used when one activity starts another and then
        // comes back. First this screen pauses, the parent is created and this screen stops. Then
        // the parent pauses, this screen restarts and resumes, and the parent is stopped and
        // destroyed.
        electric.pause()
        val parent = Robolectric.buildActivity(CategoryActivity::class.java,
            shadowOf(electric.get()).nextStartedActivity).setup()
        electric.stop()
        // Back from the parent category.
        parent.pause()
        electric.restart().start().resume()
        parent.stop().destroy()

        // The Páginas tab is first opened only after returning, so its first load happens after
        // the parent screen has loaded its own category.
        val pages = list(tab(electric.get(), 2))
        waitUntil { rows(pages).isNotEmpty() }
        assertTrue("Pikachu" in rows(pages))
        // This name is listed in the parent category's pages, so its absence shows the tab did not
        // pick up the parent's list.
        assertFalse("Bulbasaur" in rows(pages))
    }

    @Test
    fun serverDownShowsTheMessageOnEachTabAndPullToRefreshRecovers() {
        // The servers are stopped before the screen opens, so every tab's first load fails.
        StandIns.stop()
        val activity: CategoryActivity
        val files: Fragment
        try {
            activity = open("Categoría:Imágenes de Pokémon").get()
            val info = tab(activity, 0)
            var shown = awaitSnackbar(activity, null)
            assertFalse(swipe(info).isRefreshing)
            // Selecting Subcategorías also creates Páginas, so their two messages show as one.
            tab(activity, 1)
            shown = awaitSnackbar(activity, shown)
            files = tab(activity, 3)
            awaitSnackbar(activity, shown)
        } finally {
            StandIns.start()
        }
        refresh(files)
        waitUntil { rows(list(files)).size == 6 && !swipe(files).isRefreshing }
    }

    @Test
    fun serverErrorStopsEachTabsSpinnerWithTheMessage() {
        // serverErrors makes every answer a 503, so requests reach a server and fail with an HTTP
        // error rather than a connection error; the expected message is the same.
        serverErrors {
            val activity = open("Categoría:Imágenes de Pokémon").get()
            var shown = awaitSnackbar(activity, null)
            assertFalse(swipe(tab(activity, 0)).isRefreshing)
            for (index in 1..3) {
                val page = tab(activity, index)
                // Each tab is refreshed by hand, so its spinner is on when the error arrives and
                // must then be turned off.
                refresh(page)
                shown = awaitSnackbar(activity, shown)
                waitUntil { !swipe(page).isRefreshing }
            }
        }
    }

    @Test
    fun filesTabDropsTheLoadingCellOfAFailedPageAndOfOneARefreshReplaces() {
        val activity = open("Categoría:Iconos de tipo").get()
        val fragment = tab(activity, 3)
        val files = list(fragment)
        waitUntil { rows(files).size == 10 }
        val firstPage = rows(files)

        // The next page fails: the list keeps the first page, with no loading cell under it.
        StandIns.stop()
        try {
            files.scrollBy(0, 100_000)
            awaitSnackbar(activity, null)
        } finally {
            StandIns.start()
        }
        // itemCount is checked rather than rows, so a loading cell left after the failure would
        // show as an eleventh item.
        assertEquals(10, files.adapter!!.itemCount)

        // Pulled to refresh while the next page loads, the list shows the first page once.
        files.scrollToPosition(0)
        refresh(fragment)
        waitUntil { rows(files).size == 10 && !swipe(fragment).isRefreshing }
        // A RequestFinishedListener on the Volley queue counts finished file-list requests by the
        // gcmtype=file in their URLs.
        val queue = VolleyS.getInstance(activity)!!.requestQueue
        val finished = AtomicInteger()
        val counter = RequestQueue.RequestFinishedListener<Any> { if ("gcmtype=file" in it.url) finished.incrementAndGet() }
        queue.addRequestFinishedListener(counter)
        try {
            // The next-page load and the refresh start back to back, so both are in flight at
            // once. Waiting for two finished requests lets both answers arrive before the list is
            // checked.
            files.scrollBy(0, 100_000)
            refresh(fragment)
            waitUntil { finished.get() >= 2 }
        } finally {
            queue.removeRequestFinishedListener(counter)
        }
        // The first page appears once at the top and nothing repeats, whichever of the two answers
        // arrived last.
        assertEquals(firstPage, rows(files).take(10))
        assertEquals(rows(files).distinct(), rows(files))
    }

    @Test
    fun categoryWithoutDescriptionPageOrFilesStopsItsSpinners() {
        // Bulbasaur is in this category, which has no page of its own and no files.
        val activity = open("Categoría:Pokémon de tipo planta").get()
        val info = tab(activity, 0)
        waitUntil { !swipe(info).isRefreshing }

        val files = tab(activity, 3)
        refresh(files)
        waitUntil { !swipe(files).isRefreshing }
        // An empty files answer leaves no cells at all, not even a loading cell.
        assertEquals(0, list(files).adapter!!.itemCount)
        val pages = list(tab(activity, 2))
        waitUntil { rows(pages).isNotEmpty() }
        assertEquals(listOf("Bulbasaur"), rows(pages))
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned controller's
     * activity is already on screen.
     */
    private fun open(category: String): ActivityController<CategoryActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("category", category)
        return Robolectric.buildActivity(CategoryActivity::class.java, intent).setup()
    }

    /** Selects tab [index] and returns its fragment once its view exists. */
    private fun tab(activity: FragmentActivity, index: Int): Fragment {
        // Selecting a tab lets the pager create its fragment; fragments are tagged "f" plus their
        // position, which is how the next lines find them.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
        var fragment: Fragment? = null
        waitUntil {
            // A fragment is returned only once its view exists, since callers read views from it
            // straight away.
            fragment = activity.supportFragmentManager.findFragmentByTag("f$index")?.takeIf { it.view != null }
            fragment != null
        }
        return fragment!!
    }

    private fun list(fragment: Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.pageList)

    private fun swipe(fragment: Fragment) = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)

    /** Pulls the tab down to refresh it. */
    private fun refresh(fragment: Fragment) {
        swipe(fragment).isRefreshing = true
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called, as a swipe gesture would do after turning the spinner on.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe(fragment), "mListener").onRefresh()
    }

    /** Every row's text in the list's adapter (titles, or file names in the grid). */
    private fun rows(list: RecyclerView): List<String> {
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).mapNotNull { i ->
            if (adapter.getItemViewType(i) != 0) return@mapNotNull null
            // A fresh holder is created and bound for each position, so rows can be read even when
            // they are off screen.
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, i)
            views(holder.itemView).filterIsInstance<TextView>().first().text.toString()
        }
    }

    /** Scrolls row [index] into view and taps it. */
    private fun click(list: RecyclerView, index: Int) {
        list.scrollToPosition(index)
        // The holder exists only after a layout pass, which the looper turns in waitUntil provide.
        waitUntil { list.findViewHolderForAdapterPosition(index) != null }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    /** Waits for a Snackbar other than [previous] and returns its text view. */
    private fun awaitSnackbar(activity: Activity, previous: TextView?): TextView {
        var shown: TextView? = null
        waitUntil {
            // The Snackbar's text view is found by its Material id anywhere in the window.
            shown = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            // Comparing by identity with previous tells a new Snackbar from one still showing.
            shown != null && shown !== previous
        }
        // Every awaited Snackbar must carry the connection message, whether the server is stopped
        // or answers 503.
        assertEquals("No se puede acceder al servidor. Comprueba tu conexión a Internet", shown!!.text.toString())
        return shown!!
    }

    /** Runs [block] with the stand-in servers answering every request with 503. */
    private fun serverErrors(block: () -> Unit) {
        // failWith is shared state on StandIns, so it is reset in finally even when block throws.
        StandIns.failWith = 503
        try {
            block()
        } finally {
            StandIns.failWith = null
        }
    }

    /** [view] and every view inside it. */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The URL a WebView reports for a link to [title] on the wiki. */
    private fun wikiUrl(title: String) = URI("https", "www.priredex.net", "/wiki/$title", null).toASCIIString()

    /** Runs the main looper with the clock moving (frames, layouts) until [done] holds. */
}
