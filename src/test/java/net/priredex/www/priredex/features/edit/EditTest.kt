/*
 * Drives the section-editing round trip under Robolectric: MainActivity renders a page, a tapped
 * edit link is routed to EditActivity, and a finished load in the editor sends the user back. The
 * first test goes page, editor, page, checking the intent extras at each hop and that the
 * returning intent yields another MainActivity instance. The second checks that a running editor
 * handed another page reloads for it and does not take that reload as a save. Since Robolectric's
 * WebView loads nothing, both tests call the WebView clients' callbacks by hand to move things
 * along.
 */
package net.priredex.www.priredex.features.edit

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Editing a section: the page's edit link opens the mobile editor, and saving goes back to the page. */
@RunWith(RobolectricTestRunner::class)
class EditTest {

    @Test
    fun editLinkOpensTheSectionEditorAndSavingReturnsToThePage() {
        // online() comes before the activity is built, so MainActivity has a network when it
        // starts fetching the page extra.
        online()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("page", "Pikachu")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val page = main.get().findViewById<WebView>(R.id.mainWebView)
        // The shadow records each loadDataWithBaseURL call; once it is non-null, the page HTML is
        // in the WebView for the Jsoup parse below to read.
        waitUntil { shadowOf(page).lastLoadDataWithBaseURL != null }

        // The first section's "editar" link, tapped in the page.
        val href = Jsoup.parse(shadowOf(page).lastLoadDataWithBaseURL.data, "https://www.priredex.net")
            .selectFirst(".mw-editsection a")!!.absUrl("href")
        // The client's URL override is called as a tap would call it; instead of navigating the
        // WebView, the app starts EditActivity, which nextStartedActivity then returns.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, tap(href))
        val editIntent = shadowOf(main.get()).nextStartedActivity
        assertEquals(EditActivity::class.java.name, editIntent.component?.className)
        assertEquals("Pikachu", editIntent.getStringExtra("page"))
        // The section arrives as the string "1", taken from the link's section parameter, as the
        // section=2 case in MainActivityTest also shows.
        assertEquals("1", editIntent.getStringExtra("section"))

        // Robolectric does not start the next activity by itself, so a new controller is built
        // from the captured intent.
        val edit = Robolectric.buildActivity(EditActivity::class.java, editIntent).setup().get()
        assertEquals("Editor", edit.findViewById<TextView>(R.id.textTitle).text)
        val editor = edit.findViewById<WebView>(R.id.webView)
        // The editor loads the page's mobile view, with the section number in the URL fragment:
        // section 1 gives #/editor/1.
        assertEquals("https://www.priredex.net/index.php?title=Pikachu&mobileaction=toggle_view_mobile#/editor/1",
            shadowOf(editor).lastLoadedUrl)
        // The stand-in's editor script asks for the section's wikitext, then the page finishes.
        shadowOf(editor).webViewClient.onLoadResource(editor, "https://www.priredex.net/api.php?action=query" +
            "&format=json&formatversion=2&prop=revisions&rvprop=content&rvslots=main&titles=Pikachu&rvsection=1")
        // This first full-progress report, after the wikitext request, makes the activity load a
        // javascript: URL into the editor rather than treat it as a save.
        shadowOf(editor).webChromeClient.onProgressChanged(editor, 100)
        assertTrue(shadowOf(editor).lastLoadedUrl.startsWith("javascript:"))
        // The editor stays hidden until that script's work is done; waitUntil runs the looper
        // until the view turns VISIBLE.
        waitUntil { editor.visibility == View.VISIBLE }

        // Saving reloads the page; the editor hands back to the page it came from.
        shadowOf(editor).webChromeClient.onProgressChanged(editor, 100)
        // The second full load, coming once the editor is visible, counts as the save:
        // EditActivity starts MainActivity for the same page and finishes itself.
        val back = shadowOf(edit).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertEquals("Pikachu", back.getStringExtra("page"))
        assertTrue(back.getBooleanExtra("fromEdit", false))
        // CLEAR_TOP with SINGLE_TOP sends the intent to the MainActivity under the editor instead
        // of stacking a new one; the flags are compared as an exact set, so any extra flag fails
        // here.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        assertTrue(edit.isFinishing)

        // The page is read again in a recreated MainActivity.
        val before = main.get()
        // newIntent delivers the intent to the existing controller as onNewIntent would;
        // controller.get() afterwards returns another instance, which the identity checks below
        // rely on.
        main.newIntent(back)
        // Both conditions are needed: the new instance exists before its page is rendered, and the
        // title is set only once the page has been read again.
        waitUntil { main.get() !== before && main.get().findViewById<TextView>(R.id.textTitle).text == "Pikachu" }
        assertNotSame(before, main.get())
    }

    @Test
    fun anEditorGivenAnotherPageEditsThatPage() {
        // The editor is started straight from an intent, with no MainActivity behind it.
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(EditActivity::class.java,
            Intent(app, EditActivity::class.java).putExtra("page", "Pikachu").putExtra("section", "1")).setup()
        val editor = controller.get().findViewById<WebView>(R.id.webView)
        // The same wikitext request and first full load as in the first test bring the editor to
        // its visible state.
        shadowOf(editor).webViewClient.onLoadResource(editor, "https://www.priredex.net/api.php?action=query" +
            "&format=json&formatversion=2&prop=revisions&rvprop=content&rvslots=main&titles=Pikachu&rvsection=1")
        shadowOf(editor).webChromeClient.onProgressChanged(editor, 100)
        waitUntil { editor.visibility == View.VISIBLE }

        // A new intent reloads the same WebView, the URL following the new page title and section
        // number.
        controller.newIntent(Intent(app, EditActivity::class.java).putExtra("page", "Charizard").putExtra("section", "2"))
        assertEquals("https://www.priredex.net/index.php?title=Charizard&mobileaction=toggle_view_mobile#/editor/2",
            shadowOf(editor).lastLoadedUrl)
        // The new page finishing its load is no saved edit
        shadowOf(editor).webChromeClient.onProgressChanged(editor, 100)
        // nextStartedActivity is null when nothing was started, so neither a return to
        // MainActivity nor any other start happened.
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)
    }

    /** The request a WebView hands its client when [url] is tapped. */
    private fun tap(url: String) = object : WebResourceRequest {
        // Every member answers as for a user's GET tap in the main frame with no headers; only the
        // URL changes between calls.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main looper with the clock moving (frames, delays) until [done] holds. */
}
