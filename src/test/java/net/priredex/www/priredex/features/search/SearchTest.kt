/*
 * Drives SearchActivity, FileSearchActivity and SearchWidget the way a user does: it types into
 * the toolbar SearchView, scrolls the RecyclerView and clicks rows, then checks the intents the
 * activity recorded. Every wait goes through waitUntil, which polls a condition on the list rows,
 * a count of finished Volley requests or a snackbar's text. Failure cases stop StandIns inside
 * try/finally, so it is started again even when a wait times out. The two list readers differ:
 * rows reads only the attached child views, while texts binds every adapter position of view type
 * 0 into a fresh holder and so also sees rows scrolled out of view.
 */
package net.priredex.www.priredex.features.search

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.image.ImageActivity
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.main.RoutingActivity
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandIns

/** Article search, file search and the home-screen widget that opens the search. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Test
    fun typedQuerySearchesTitlesThenFullTextAndOpensAResult() {
        online()
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.pageList)

        // Opensearch titles come first ("Pika" is a redirect to Pikachu), then the intitle hits.
        type(activity, "pika")
        // The assertion reads the first two rows, so the wait needs at least two of them.
        waitUntil { rows(list).size >= 2 }
        assertEquals(listOf("Pika", "Pikachu"), rows(list).take(2).map { it.first })
        // A null second element means the row shows no Spanned snippet, which is how title matches
        // appear (see rows).
        assertNull(rows(list)[1].second)

        // No title matches: the full-text search answers, with the match in bold.
        type(activity, "mejillas")
        // The full-text answer is told apart by its snippet: the wait ends once the first row
        // carries a visible Spanned.
        waitUntil { rows(list).firstOrNull()?.second != null }
        val (title, snippet) = rows(list).first()
        assertEquals("Pikachu", title)
        // single() also proves that the snippet carries exactly one bold span.
        val bold = snippet!!.getSpans(0, snippet.length, StyleSpan::class.java).single()
        assertEquals("mejillas", snippet.substring(snippet.getSpanStart(bold), snippet.getSpanEnd(bold)))

        // CLEAR_TOP together with SINGLE_TOP lets an existing MainActivity receive the page
        // instead of a new copy being stacked on top.
        list.getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("Pikachu", next.getStringExtra("page"))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, next.flags)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextFullTextPage() {
        val list = firstFullTextPage().findViewById<RecyclerView>(R.id.pageList)
        val firstPage = texts(list, R.id.textFishName)
        // firstFullTextPage leaves exactly the first 10 results loaded.
        assertEquals(10, firstPage.size)
        // The list is told of every row the search adds or removes, the loading row too.
        var announced = list.adapter!!.itemCount
        // The observer keeps a running count from the change notifications. If a loading row were
        // inserted or removed without a notification, announced would drift from itemCount and the
        // last assert would fail.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { announced = list.adapter!!.itemCount }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { announced += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { announced -= itemCount }
        })

        // Scrolling far past the end reaches the last row, which is what asks for the next page.
        list.scrollBy(0, 100_000)
        waitUntil { texts(list, R.id.textFishName).size > 10 }
        val all = texts(list, R.id.textFishName)
        // The new page is appended after the first 10 results, which stay unchanged, and
        // distinct() catches a page that was added twice.
        assertEquals(firstPage, all.take(10))
        assertEquals(all.distinct(), all)
        assertEquals(list.adapter!!.itemCount, announced)
    }

    @Test
    fun aNextPageThatFailsLeavesNoLoadingRow() {
        val activity = firstFullTextPage()
        val list = activity.findViewById<RecyclerView>(R.id.pageList)
        // With StandIns stopped, the next-page request fails and a snackbar reports it.
        StandIns.stop()
        try {
            list.scrollBy(0, 100_000)
            waitUntil { snackbar(activity) != null }
        } finally {
            StandIns.start()
        }
        // A count of 10 means the loading row added for the failed page was removed again, leaving
        // only the first page's results.
        assertEquals(10, list.adapter!!.itemCount)
    }

    @Test
    fun noMatchLeavesTheListsEmptyAndServerDownSaysSo() {
        online()
        val queue = VolleyS.getInstance(RuntimeEnvironment.getApplication())!!.requestQueue
        var finished = 0
        // Only this search's requests count: a page that an earlier test left in flight may
        // finish meanwhile.
        val counter = com.android.volley.RequestQueue.RequestFinishedListener<Any> { if ("zxqwv" in it.url) finished++ }
        queue.addRequestFinishedListener(counter)
        try {
            val articles = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
            val files = Robolectric.buildActivity(FileSearchActivity::class.java).setup().get()
            // Opensearch, intitle and full text all find nothing: no row, no loading row.
            type(articles, "zxqwv")
            // The article search must finish exactly 3 requests carrying the query, and the file
            // search adds one more, reaching 4.
            waitUntil { finished == 3 }
            assertEquals(0, articles.findViewById<RecyclerView>(R.id.pageList).adapter!!.itemCount)
            type(files, "zxqwv")
            waitUntil { finished == 4 }
            assertEquals(0, files.findViewById<RecyclerView>(R.id.pageList).adapter!!.itemCount)

            // From here every search fails, and the loop checks that both activities show the same
            // connection message and an empty list.
            StandIns.stop()
            for (activity in listOf(articles, files)) {
                type(activity, "pika")
                waitUntil { snackbar(activity) != null }
                assertEquals("No se puede acceder al servidor. Comprueba tu conexión a Internet", snackbar(activity))
                assertEquals(0, activity.findViewById<RecyclerView>(R.id.pageList).adapter!!.itemCount)
            }
        } finally {
            StandIns.start()
            queue.removeRequestFinishedListener(counter)
        }
    }

    @Test
    fun fileSearchShowsAGridThatLoadsMoreAndOpensAnImage() {
        online()
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // Robolectric only records started activities, so the FAB's intent is replayed into a new
        // controller.
        search.findViewById<View>(R.id.fileSearch_fab).performClick()
        val intent = shadowOf(search).nextStartedActivity
        val activity = Robolectric.buildActivity(FileSearchActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.pageList)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount) // 320 dp wide

        type(activity, "tipo")
        waitUntil { grid.adapter!!.itemCount >= 10 }
        // Scrolling to the end loads a second page, and texts reads every position, including rows
        // off screen.
        grid.scrollBy(0, 100_000)
        waitUntil { texts(grid, R.id.textView1).size > 10 }
        val names = texts(grid, R.id.textView1)
        assertEquals(names.distinct(), names)
        assertTrue(names.all { it.startsWith("Tipo ") && it.endsWith(" EP.png") })

        // Position 0 may have been recycled during the scroll, so the list goes back to the top
        // and waits for its holder before the click.
        grid.scrollToPosition(0)
        waitUntil { grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, next.component?.className)
        // The image extra carries the first name the grid listed.
        assertEquals(names[0], next.getStringExtra("image"))
    }

    @Test
    @Config(qualifiers = "w120dp-h640dp")
    fun fileSearchInAWindowNarrowerThanOneCellShowsOneColumn() {
        online()
        val activity = Robolectric.buildActivity(FileSearchActivity::class.java).setup().get()
        // At 120 dp the window is narrower than one cell, yet the span count stays at 1, since
        // GridLayoutManager rejects a span count below 1.
        assertEquals(1, (activity.findViewById<RecyclerView>(R.id.pageList).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun widgetOpensTheSearchThroughRoutingActivity() {
        online()
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget inflates the widget layout into real views, so its click can be performed
        // like any view's.
        val id = widgets.createWidget(SearchWidget::class.java, R.layout.search_widget)
        widgets.getViewFor(id).findViewById<View>(R.id.appwidget).performClick()

        // The widget does not open the search directly: it starts RoutingActivity with
        // fromwidget=1, and RoutingActivity then starts SearchActivity.
        val routed = shadowOf(app).nextStartedActivity
        assertEquals(RoutingActivity::class.java.name, routed.component?.className)
        assertEquals(1, routed.getIntExtra("fromwidget", 0))
        val routing = Robolectric.buildActivity(RoutingActivity::class.java, routed).setup().get()
        val next = shadowOf(routing).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, next.component?.className)

        val activity = Robolectric.buildActivity(SearchActivity::class.java, next).setup().get()
        // Opened from the widget, the SearchView starts expanded, so typing works without tapping
        // the search icon first.
        assertFalse(searchView(activity).isIconified)
        type(activity, "pika")
        val list = activity.findViewById<RecyclerView>(R.id.pageList)
        waitUntil { "Pikachu" in texts(list, R.id.textFishName) }
    }

    /** A search for "tipo", once its first full-text page of 10 results is listed. */
    private fun firstFullTextPage(): SearchActivity {
        online()
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.pageList)
        type(activity, "tipo")
        waitUntil { list.adapter!!.itemCount >= 10 }
        return activity
    }

    private fun searchView(activity: Activity) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView

    /** Types [text] into the toolbar's search field. */
    private fun type(activity: Activity, text: String) = searchView(activity).setQuery(text, false)

    /** Title and snippet of every loaded result (the list's data, read through its bound rows). */
    private fun rows(list: RecyclerView): List<Pair<String, Spanned?>> = (0 until list.childCount).mapNotNull { i ->
        list.getChildAt(i).findViewById<TextView>(R.id.textFishName)?.let { name ->
            val snippet = list.getChildAt(i).findViewById<TextView>(R.id.textFishSnippet)
            // A snippet counts only when its TextView is visible and holds a Spanned; otherwise
            // the pair's second element is null.
            name.text.toString() to (snippet.text as? Spanned)?.takeIf { snippet.visibility == View.VISIBLE }
        }
    }

    /** The text of view [id] in every loaded row of [list], each row bound in turn. */
    private fun texts(list: RecyclerView, id: Int): List<String> {
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).mapNotNull { i ->
            if (adapter.getItemViewType(i) != 0) return@mapNotNull null
            // Each position gets a new holder bound in turn, so results off screen are read
            // without scrolling and without disturbing the attached rows.
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    /**
     * This stays null until a Snackbar is shown, because snackbar_text exists only in the
     * Snackbar's view; the failure tests wait on that.
     */
    private fun snackbar(activity: Activity): String? = activity.window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Runs the main looper with the clock moving (debounce, frames, layouts) until [done] holds. */
}
