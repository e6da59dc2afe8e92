package net.priredex.www.priredex.features.wiki

import kotlinx.coroutines.runBlocking
import net.priredex.www.priredex.features.wiki.data.local.WikiDatabase
import net.priredex.www.priredex.features.wiki.presentation.MainUiState
import net.priredex.www.priredex.features.wiki.presentation.MainViewModel
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandIns

/** Loading a page through MainViewModel and its repository: the Room cache, ETags and failures. */
@RunWith(RobolectricTestRunner::class)
class PageLoadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests edit stored pages through this dao to tell a cached answer from a fresh one.
     */
    private val dao = WikiDatabase.getInstance(app).wikiPageDao()
    private lateinit var model: MainViewModel

    @Before
    fun setUp() {
        online()
        model = MainViewModel(app)
    }

    @Test
    fun aSecondLoadSendsTheETagAndKeepsTheCachedPageUnlessRefreshed() {
        // The first load fetches from the server and must store a non-empty ETag for later
        // requests.
        val fresh = load("Bulbasaur") as MainUiState.Content
        assertTrue(fresh.page.etag!!.isNotEmpty())
        // Marks the stored copy: only a 304 answer to its ETag brings it back unchanged.
        runBlocking { dao.insertPage(dao.getPage("Bulbasaur")!!.copy(processedHtml = "<p>copia</p>")) }
        // The edited copy comes back, so the second load revalidated with the ETag rather than
        // replacing the page.
        assertEquals("<p>copia</p>", (load("Bulbasaur") as MainUiState.Content).page.processedHtml)
        model.refresh()
        // A refresh gives the server's HTML again instead of the edited copy.
        assertEquals(fresh.page.processedHtml, (await() as MainUiState.Content).page.processedHtml)
        // A stale ETag makes the server send the full page, so the next load replaces the edited
        // copy.
        runBlocking { dao.insertPage(dao.getPage("Bulbasaur")!!.copy(processedHtml = "<p>copia</p>", etag = "\"vieja\"")) }
        assertEquals(fresh.page.processedHtml, (load("Bulbasaur") as MainUiState.Content).page.processedHtml)
    }

    @Test
    fun aRedirectCarriesItsSectionAndAnAnchorOverridesNone() {
        val redirected = load("Pika") as MainUiState.Content
        // "Pika" redirects to the Pikachu page, and the redirect's section is kept in the state.
        assertEquals(listOf("Pikachu", "Curiosidades"), listOf(redirected.page.title, redirected.section))
        // The redirect's stored copy answers the next request for it, through its ETag
        runBlocking { dao.insertPage(dao.getPage("Pika")!!.copy(processedHtml = "<p>copia</p>")) }
        val again = load("Pika") as MainUiState.Content
        assertEquals(listOf("Pikachu", "Curiosidades", "<p>copia</p>"), listOf(again.page.title, again.section, again.page.processedHtml))
        // A "#" anchor in the title becomes the section.
        assertEquals("Movimientos", (load("Pikachu#Movimientos") as MainUiState.Content).section)
    }

    @Test
    fun aMissingPageOrTheServerDownGivesOfflineOrTheCachedPageWithTheError() {
        // A page the server lacks, with no cached copy, gives Offline.
        assertEquals(MainUiState.Offline, load("Mew"))
        // Caches Squirtle for the part where the server is down.
        load("Squirtle")
        StandIns.stop()
        try {
            val error = load("Squirtle") as MainUiState.Error
            assertEquals("Squirtle", error.cachedPage!!.title)
            assertEquals(MainUiState.Offline, load("Gengar"))
        } finally {
            // Restarting in finally keeps the server up for the other tests.
            StandIns.start()
        }
    }

    private fun load(title: String): MainUiState {
        model.loadPage(title)
        return await()
    }

    private fun await(): MainUiState {
        // Polls until the state is no longer Loading and returns that state.
        waitUntil { model.uiState.value !is MainUiState.Loading }
        return model.uiState.value
    }
}
