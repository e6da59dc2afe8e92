/*
 * Covers MainActivity's reading features under Robolectric: rendering with region title, link
 * routing, table of contents, language links, random pages, related pages, page tools, refresh,
 * offline and failure states, and protected edits. Two shadows supply what Robolectric lacks:
 * FindingWebView records find calls and gives printing an adapter that does nothing, and
 * RecordingPrintManager keeps print job names. setUp goes online and pauses the Choreographer, so
 * frames come only when idle() advances the clock. open() goes through RoutingActivity before
 * building MainActivity, and small helpers read the WebView's last HTML or URL, the title view and
 * the snackbar.
 */
package net.priredex.www.priredex.features.main

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.Volley
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.Section
import net.priredex.www.priredex.features.category.CategoryActivity
import net.priredex.www.priredex.features.edit.EditActivity
import net.priredex.www.priredex.features.image.ImageActivity
import net.priredex.www.priredex.features.wiki.data.local.WikiDatabase
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.StandIns

/**
 * The reader's jobs on MainActivity, started as the launcher starts it and given the page extra
 * the drawer, search and history pass, against the stand-in wiki.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.FindingWebView::class, MainActivityTest.RecordingPrintManager::class])
class MainActivityTest {

    /**
     * Robolectric's WebView finds nothing and prints nothing: this one keeps what the page search
     * handed it and gives the print job a document that is never drawn.
     */
    @Implements(WebView::class)
    class FindingWebView : ShadowWebView() {
        /**
         * Each find call appends here; the test drops empty and repeated entries before comparing.
         */
        val finds = mutableListOf<String>()
        /**
         * Records the query text as given.
         */
        @Implementation protected fun findAllAsync(find: String) { finds += find }
        /**
         * Records "next" whatever the direction.
         */
        @Implementation protected fun findNext(forward: Boolean) { finds += "next" }
        /**
         * The adapter lays out and writes nothing; only the print call that receives it is
         * checked.
         */
        @Implementation protected fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: android.os.CancellationSignal?, callback: LayoutResultCallback?, extras: android.os.Bundle?) {}
            override fun onWrite(pages: Array<out android.print.PageRange>?, out: android.os.ParcelFileDescriptor?, cancel: android.os.CancellationSignal?, callback: WriteResultCallback?) {}
        }
    }

    /** There is no print service here: this keeps the names of the jobs handed to it. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        /**
         * Job names in call order; print returns null because no job exists to hand back.
         */
        val jobs = mutableListOf<String>()
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? = null.also { jobs += name }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("mypref", 0)
    /**
     * Base for the links the tests feed to loadLink, as if tapped in the page.
     */
    private val wiki = "https://www.priredex.net"

    @Before
    fun setUp() {
        online()
        // Frames then need the clock to move, which idle() provides and plain waiting does not.
        ShadowChoreographer.setPaused(true)
    }

    @Test
    @Config(qualifiers = "es-rMX")
    fun readsAPageWithItsRegionTitleStylesCategoriesAndSection() {
        // Under the es-rMX qualifier, the page opened as Placaje shows the title Tacleada.
        val main = open("Placaje").get()
        assertEquals("Tacleada", title(main))
        val html = html(main)!!
        val assets = File(System.getProperty("stubs.data"), "assets")
        // Each stylesheet's whole text must appear inside a style element, so partial or altered
        // content fails the check.
        assertTrue(html.contains("<style>" + File(assets, "day.css").readText() + "</style>"))
        assertTrue(html.contains("<style>" + File(assets, "common.css").readText() + "</style>"))
        // The body class carries the locale as es-419 for es-rMX.
        assertTrue(html.contains("<body class = 'wd_langv_es-419'><p><b>Placaje</b>"))
        assertTrue(html.contains("<a class='category-button' href='/wiki/Categoría:Movimientos'>Movimientos</a>"))
        // A link to one of its sections, the page now coming from the cache
        val shown = shadowOf(main.myWebView).lastLoadDataWithBaseURL
        main.loadLink("$wiki/wiki/Placaje#Descripci%C3%B3n")
        // Compared by identity, so a new loadDataWithBaseURL call counts even if its HTML is the
        // same.
        waitUntil { shadowOf(main.myWebView).lastLoadDataWithBaseURL !== shown }
        // The jump script is loaded after the page is shown, so the clock has to move for it.
        idle(2000)
        // The fragment is percent-decoded before it goes into getElementById.
        assertTrue(loadedUrl(main).contains("getElementById(\"Descripción\")"))
        // A section named with double quotes stays one string in the script
        val described = shadowOf(main.myWebView).lastLoadDataWithBaseURL
        main.loadLink("$wiki/wiki/Placaje#Golpe%20%22cr%C3%ADtico%22")
        waitUntil { shadowOf(main.myWebView).lastLoadDataWithBaseURL !== described }
        idle(2000)
        // Inner double quotes are escaped with a backslash inside the script string.
        assertTrue(loadedUrl(main).contains("""getElementById("Golpe \"crítico\"")"""))
        // Visiting the page records it in history as JSON holding its title.
        waitUntil { prefs.getString("History", "")!!.contains("\"title\":\"Placaje\"") }
    }

    @Test
    fun followsPageCategoryFileEditAndExternalLinks() {
        val main = open("Pikachu").get()
        main.loadLink("$wiki/wiki/Impactrueno")
        waitUntil { title(main) == "Impactrueno" }
        // Back returns to the previous page within the same activity.
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil { title(main) == "Pikachu" }

        // Category, file and edit links start other activities instead of loading in the WebView;
        // the file namespace is dropped from the image extra, while the category keeps its prefix.
        main.loadLink("$wiki/wiki/Categor%C3%ADa:Pok%C3%A9mon_de_tipo_el%C3%A9ctrico")
        var next = shadowOf(main).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, next.component?.className)
        assertEquals("Categoría:Pokémon de tipo eléctrico", next.getStringExtra("category"))
        main.loadLink("$wiki/wiki/Archivo:Pikachu.png")
        next = shadowOf(main).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, next.component?.className)
        assertEquals("Pikachu.png", next.getStringExtra("image"))
        main.loadLink("$wiki/index.php?title=Pikachu&action=edit&section=2")
        next = shadowOf(main).nextStartedActivity
        assertEquals(EditActivity::class.java.name, next.component?.className)
        assertEquals(listOf("Pikachu", "2"), listOf(next.getStringExtra("page"), next.getStringExtra("section")))
        main.loadLink("$wiki/index.php?title=Pikachu&action=edit")
        // An edit link without a section asks for the whole page, passed as "all".
        assertEquals("all", shadowOf(main).nextStartedActivity.getStringExtra("section"))

        // External links first ask for confirmation; the positive button opens them with
        // ACTION_VIEW.
        main.loadLink("https://www.fanwiki.example/en/wiki/Pikachu")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the click's handler run before the started intent is read.
        idle(20)
        next = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("https://www.fanwiki.example/en/wiki/Pikachu", next.dataString)
    }

    @Test
    fun tableOfContentsJumpsToTheTappedSection() {
        val main = open("Pikachu").get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout_toc)
        main.findViewById<View>(R.id.tocButton).performClick()
        // settle runs the drawer's slide to its end before isDrawerOpen is checked.
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        val sections = main.findViewById<RecyclerView>(R.id.rvSections)
        // Row 0 is the index entry, as the late-list test shows, followed by the page's sections.
        assertEquals(5, sections.adapter!!.itemCount)
        // Tapping row 3 closes the drawer and scrolls the WebView to the Movimientos anchor
        // through a javascript: URL.
        tap(sections, 3)
        assertTrue(loadedUrl(main).contains("getElementById(\"Movimientos\")"))
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
    }

    @Test
    fun aLateSectionListForThePreviousPageIsDropped() {
        // A real Volley queue, so the section-list request actually goes out; the finished
        // listener marks when its answer, late or not, has been delivered.
        val queue = Volley.newRequestQueue(app)
        var answered = false
        queue.addRequestFinishedListener<Any> { answered = true }
        // Built without an activity: a bare DrawerLayout and RecyclerView, and a callback that
        // does nothing.
        val toc = TableOfContentsController(app, DrawerLayout(app), RecyclerView(app), queue, wiki, FavoritesManager(app.filesDir)) {}
        toc.initialize()
        toc.requestOnline("Pikachu")
        // The next page is shown before the answer for Pikachu arrives
        toc.loadFromPage(listOf(Section("Biología", "Biología", 0)), "Gengar")
        waitUntil { answered }
        queue.stop()
        // Only Gengar's list remains, headed by the index entry; Pikachu's answer, arriving
        // afterwards, was discarded.
        assertEquals(listOf("Índice", "Biología"), toc.sectionList.map { it.name })
    }

    @Test
    fun languageLinksDialogOpensTheChosenWiki() {
        val main = open("Pikachu").get()
        // performIdentifierAction runs the menu item's handler without any layout pass.
        main.findViewById<BottomAppBar>(R.id.bottom_app_bar).menu.performIdentifierAction(R.id.lang, 0)
        val links = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvLanglinks)
        // Waits for six rows with view type 0 first, the shape of the list once the language links
        // are in.
        waitUntil { links.adapter!!.itemCount == 6 && links.adapter!!.getItemViewType(0) == 0 }
        // The dialog's window is laid out by hand so the view holders exist for reading and
        // tapping.
        layout(links.rootView)
        val row = links.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Inglés (Bulbapedia)", row.findViewById<TextView>(R.id.langName).text.toString())
        // Tapped through touch events rather than performClick, because the list reads taps
        // through an item touch listener.
        tap(links, 0)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("https://www.fanwiki.example/en/wiki/Pikachu", next.dataString)
    }

    @Test
    fun randomArticleAndRandomPokemonFromTheDrawer() {
        // The controller is kept so the started intents can be fed back into the same activity.
        val controller = open("PrireDex")
        val main = controller.get()
        val menu = main.findViewById<NavigationView>(R.id.navview).menu
        for ((item, page) in listOf(R.id.opcion_aleatoria to "Aleatoria", R.id.opcion_pokemon to "Pokerandom")) {
            // Captured before each item so the wait is for the next render, not the current one.
            val before = shadowOf(main.myWebView).lastLoadDataWithBaseURL
            menu.performIdentifierAction(item, 0)
            val next = shadowOf(main).nextStartedActivity
            assertEquals(page, next.getStringExtra("page"))
            // Delivered with newIntent, so the same instance loads the next page.
            controller.newIntent(next)
            waitUntil { shadowOf(main.myWebView).lastLoadDataWithBaseURL !== before && !main.swipeLayout.isRefreshing }
            // myTitle ends up other than the name passed, so that name was not shown as a page of
            // its own.
            assertNotEquals(page, main.myTitle)
        }
        assertTrue(html(main)!!.contains("href='/wiki/Categoría:Lista_de_Pokémon_por_nombre'"))
    }

    @Test
    fun relatedPagesAreAppendedOnceThePageHasLoaded() {
        val main = open("Placaje").get()
        // onPageFinished is called by hand; the app answers by evaluating the stored scripts
        // preference, then loading appendText with the related-pages HTML.
        shadowOf(main.myWebView).webViewClient.onPageFinished(main.myWebView, "$wiki/wiki/Placaje")
        assertEquals(prefs.getString("scripts", null), shadowOf(main.myWebView).lastEvaluatedJavascript)
        waitUntil { loadedUrl(main).startsWith("javascript:appendText('") }
        // The HTML is cut out of its single-quoted JavaScript call.
        val cards = loadedUrl(main).removePrefix("javascript:appendText('").removeSuffix("')")
        assertTrue(cards.startsWith("<h2>Páginas relacionadas</h2>"))
        assertTrue(cards.contains("<a href=\"/wiki/Impactrueno\">"))
        // Farfetch&#39;d keeps its quote out of the JavaScript string, which would end there.
        assertTrue(cards.contains("Farfetch&#39;d"))
        // The negative lookbehind counts a quote only when no backslash precedes it, and no such
        // quote may be found.
        assertFalse(Regex("(?<!\\\\)'").containsMatchIn(cards))
    }

    @Test
    fun pageToolsFindShareBrowserPrintTopAndTextSize() {
        val main = open("Pikachu").get()
        val bar = main.findViewById<BottomAppBar>(R.id.bottom_app_bar).menu
        bar.performIdentifierAction(R.id.find, 0)
        val search = main.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_find).actionView as SearchView
        assertEquals("Buscar en página", search.queryHint)
        // The same query is submitted twice: the first starts a search, the repeat moves to the
        // next match.
        search.setQuery("eléctrico", true)
        search.setQuery("eléctrico", true)
        assertEquals(listOf("eléctrico", "next"), Shadow.extract<FindingWebView>(main.myWebView).finds.filter { it.isNotEmpty() }.distinct())

        bar.performIdentifierAction(R.id.share, 0)
        // Share goes through a chooser; the inner intent comes from the EXTRA_INTENT parcel and
        // carries the page URL as text.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("$wiki/wiki/Pikachu", share.getStringExtra(Intent.EXTRA_TEXT))
        shadowOf(main).clickMenuItem(R.id.action_browser)
        assertEquals("$wiki/wiki/Pikachu", shadowOf(main).nextStartedActivity.dataString)
        shadowOf(main).clickMenuItem(R.id.action_pdf)
        val printer = Shadow.extract<RecordingPrintManager>(main.getSystemService(PrintManager::class.java))
        // The print job name is the page title followed by the site suffix.
        assertEquals(listOf("Pikachu - PrireDex.net"), printer.jobs)

        // Scrolled first, so the top action has something to undo.
        main.myWebView.scrollTo(0, 800)
        bar.performIdentifierAction(R.id.top, 0)
        assertEquals(0, main.myWebView.scrollY)
        bar.performIdentifierAction(R.id.setting, 0)
        // One press of plus takes the zoom to 125 from its starting size; the label and the
        // preference follow.
        main.findViewById<View>(R.id.plus).performClick()
        assertEquals(125, main.myWebView.settings.textZoom)
        assertEquals("125", main.findViewById<TextView>(R.id.textSize).text.toString())
        assertEquals(125, prefs.getInt("textSize", 0))
    }

    @Test
    fun pullToRefreshShowsTheFreshPage() {
        val main = open("Snorlax").get()
        // The stored copy has fallen behind the wiki, as after an edit made since it was stored.
        val dao = WikiDatabase.getInstance(app).wikiPageDao()
        // The stored row is swapped for a copy with other HTML and etag, so the refresh has
        // something newer to bring back.
        runBlocking { dao.insertPage(dao.getPage("Snorlax")!!.copy(processedHtml = "<p>Copia antigua</p>", etag = "\"antigua\"")) }
        // The refresh listener is read from SwipeRefreshLayout's private field, since no pull
        // gesture is simulated; the spinner is set first, as a real pull would do.
        val pulled = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        main.swipeLayout.isRefreshing = true
        (pulled.get(main.swipeLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Idles without pause, so each state the view model passes through reaches the screen.
        val end = System.currentTimeMillis() + 15000
        // At most 15 seconds of wall time, advancing the looper a millisecond at a time until the
        // spinner stops.
        while (main.swipeLayout.isRefreshing && System.currentTimeMillis() < end) idle(1)
        // A last 100 ms lets the final state reach the screen.
        idle(100)
        assertFalse(html(main)!!.contains("Copia antigua"))
        assertTrue(html(main)!!.contains("Come cuatrocientos kilos"))
    }

    @Test
    fun withoutConnectionTheNoConnectionViewRetriesAndLinksWarn() {
        // Offline before opening, so no HTML arrives and rendered = false keeps open() from
        // waiting for it.
        offline()
        val main = open("Gengar", rendered = false).get()
        val noConnection = main.findViewById<View>(R.id.noConnection)
        assertEquals(View.VISIBLE, noConnection.visibility)
        online()
        // Retrying once online loads the page and hides the no-connection view.
        main.findViewById<View>(R.id.retry).performClick()
        waitUntil { title(main) == "Gengar" && !main.swipeLayout.isRefreshing }
        assertEquals(View.GONE, noConnection.visibility)

        offline()
        // A link followed while offline keeps the current page and shows the no-connection
        // snackbar.
        main.loadLink("$wiki/wiki/Mew")
        waitUntil { snackbar(main) == NO_CONNECTION }
        assertEquals("Gengar", title(main))
    }

    @Test
    fun missingPageOrServerDownShowsTheFailureOrTheStoredCopy() {
        val main = open("Squirtle").get()
        // A page the wiki does not have gives the same message as having no connection.
        main.loadLink("$wiki/wiki/Mew")
        waitUntil { snackbar(main) == NO_CONNECTION }
        StandIns.stop()
        try {
            // With the wiki unreachable, the copy already stored is shown together with a
            // network-error message.
            main.loadLink("$wiki/wiki/Squirtle")
            waitUntil { snackbar(main) == "Error de red. Mostrando contenido guardado." }
            assertTrue(html(main)!!.contains("<b>Squirtle</b>"))
        } finally {
            StandIns.start()
        }
    }

    @Test
    fun editLinkOnAProtectedPageIsRefused() {
        val main = open("PrireDex").get()
        // The edit link of a protected page is refused with a snackbar and starts nothing.
        main.loadLink("$wiki/index.php?title=PrireDex&action=edit&section=1")
        waitUntil { snackbar(main) != null }
        assertEquals("No puedes editar este artículo debido a que se encuentra protegido.", snackbar(main))
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    /** Starts the app at its launcher, then MainActivity on [page] as the drawer and search do. */
    private fun open(page: String, rendered: Boolean = true): ActivityController<MainActivity> {
        val routing = Robolectric.buildActivity(RoutingActivity::class.java).setup().get()
        // Once this key exists RoutingActivity has stored the scripts; the page extra is added to
        // the intent it started.
        waitUntil { prefs.contains("scripts") }
        val intent = shadowOf(routing).nextStartedActivity.putExtra("page", page)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible()
        idle(100) // a frame, where the toolbar builds its menu
        // Rendered means HTML handed over and the refresh spinner stopped.
        if (rendered) waitUntil { html(controller.get()) != null && !controller.get().swipeLayout.isRefreshing }
        return controller
    }

    private fun offline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // An empty NetworkCapabilities for the active network reads as offline; online() restores
        // a connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.textTitle).text.toString()

    private fun html(main: MainActivity) = shadowOf(main.myWebView).lastLoadDataWithBaseURL?.data

    /**
     * Empty when nothing was loaded by URL, so contains and startsWith checks fail instead of
     * throwing.
     */
    private fun loadedUrl(main: MainActivity) = shadowOf(main.myWebView).lastLoadedUrl ?: ""

    private fun snackbar(activity: Activity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Waits with the clock running, so the window's frames come and lift the barrier each
     * traversal sets on the main queue; waitUntil's plain idling would let that barrier hold back
     * every delivery once a window waits for its next frame.
     */

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Robolectric draws no frames, where the drawer slides: this runs them. */
    private fun settle(drawer: DrawerLayout) = repeat(40) { idle(16); drawer.computeScroll() }

    /**
     * Measures and lays out the whole window at screen size, which Robolectric does not do by
     * itself, so RecyclerView binds its rows.
     */
    private fun layout(root: View) {
        val size = root.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, size.widthPixels, size.heightPixels)
    }

    /** A finger's tap on row [position], which the list's item touch listener reads. */
    private fun tap(list: RecyclerView, position: Int) {
        layout(list.rootView)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // One pixel in from the row's left edge, at half its height.
        val (x, y) = row.left + 1f to row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // DOWN and UP at the same point, 50 ms apart, read as a tap rather than a long press or a
        // scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private companion object {
        /**
         * The wording shown both offline and for a page the wiki lacks.
         */
        const val NO_CONNECTION = "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo"
    }
}
