/*
 * Runs the team builder screens end to end under Robolectric: team list, team detail, Pokémon
 * form, evaluation, and the QR and generator bottom sheets. saveTeams and storedTeams write and
 * read the teams as Gson JSON under the "Teams" key of "mypref", so each test seeds its teams
 * before opening a screen and checks the stored list afterwards. Robolectric only records started
 * activities, so the helpers replay each recorded intent into a new controller. Dialogs and popup
 * menus are answered through their shadows, followed by an idle main looper. The @Before step
 * resets the shared repository, so every test downloads the wiki data again.
 */
package net.priredex.www.priredex.features.teambuilder

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.search.SearchActivity
import net.priredex.www.priredex.features.teambuilder.ai.AITokenManager
import net.priredex.www.priredex.features.teambuilder.ai.UnlockManager
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon
import net.priredex.www.priredex.features.teambuilder.qr.QrScannerActivity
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

/** The team builder's jobs, run as the user runs them, against the stand-in wiki and AI APIs. */
@RunWith(RobolectricTestRunner::class)
class TeamBuilderTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        online()
        // The repository is process-wide: every test starts with no data loaded and no cache.
        PrireDexDataRepository.init(ctx)
        PrireDexDataRepository.clearCache()
    }

    @Test
    fun teamListLoadsTheWikiDataThenCreatesRenamesAndDeletesTeamsAndRefreshesTheData() {
        // openTeamList waits for the loading overlay to hide, by which time the move and ability
        // lists are filled.
        val list = openTeamList()
        assertTrue("Placaje" in PrireDexDataRepository.getAllMoves())
        assertTrue("Electricidad estática" in PrireDexDataRepository.getAbilities())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.emptyState).visibility)

        list.findViewById<View>(R.id.fabAddTeam).performClick()
        // answerDialog types the name, presses the positive button and idles, so the team is
        // stored before it is read back.
        answerDialog("Agua")
        assertEquals(listOf("Agua"), storedTeams().map { it.name })

        teamMenu(list, 0, R.id.action_rename)
        answerDialog("Lluvia")
        assertEquals(listOf("Lluvia"), storedTeams().map { it.name })
        // The row text is checked as well as storage, proving that the list redrew after the
        // rename.
        assertEquals("Lluvia", item(list, R.id.teamList, 0).findViewById<TextView>(R.id.teamName).text.toString())

        teamMenu(list, 0, R.id.action_delete)
        answerDialog()
        assertEquals(emptyList<Team>(), storedTeams())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.emptyState).visibility)

        // "Actualizar datos" wipes the cache and downloads both lists again.
        shadowOf(list).clickMenuItem(R.id.action_refresh_data)
        // lastUpdate drops to 0 right after the click, before the new download finishes and sets
        // it again.
        assertEquals(0L, PrireDexDataRepository.getLastUpdate())
        waitUntil { list.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        assertTrue(PrireDexDataRepository.isLoaded && PrireDexDataRepository.getLastUpdate() > 0)
    }

    @Test
    fun exportsATeamToAJsonFileAndImportsItBack() {
        saveTeams(Team("Fuego", mutableListOf(TeamPokemon("Charizard", type1 = "Fuego", type2 = "Volador"))))
        val list = openTeamList()
        // The document the user picks in the system file picker.
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AFuego.json")
        val written = ByteArrayOutputStream()
        // registerOutputStream makes the shadow resolver give the app this stream when it opens
        // the document for writing.
        shadowOf(ctx.contentResolver).registerOutputStream(doc, written)

        teamMenu(list, 0, R.id.action_export)
        // The export goes through the system file picker, so the test answers the recorded request
        // with the document URI, as if the user had picked it.
        val create = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("Fuego.json", create.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(list).receiveResult(create, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals("Equipo exportado", ShadowToast.getTextOfLatestToast())
        // The export is a JSON array of teams, even when it holds a single team.
        val exported: List<Team> = Gson().fromJson(written.toString("UTF-8"), object : TypeToken<List<Team>>() {}.type)
        assertEquals("Charizard", exported.single().pokemon.single().name)

        shadowOf(list).clickMenuItem(R.id.action_import)
        val open = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        // The import reads the same bytes back from the same URI.
        shadowOf(ctx.contentResolver).registerInputStream(doc, ByteArrayInputStream(written.toByteArray()))
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals("Equipos importados: 1", ShadowToast.getTextOfLatestToast())
        // A file import keeps the team's name, so two teams called "Fuego" now coexist.
        assertEquals(listOf("Fuego", "Fuego"), storedTeams().map { it.name })
        assertEquals(2, list.findViewById<RecyclerView>(R.id.teamList).adapter!!.itemCount)
    }

    /**
     * Native graphics give a real bitmap whose pixels ZXing can decode, and the camera feature is
     * declared so the QR import entry can be expected below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharesATeamAsAQrCodeAndImportsTheScannedCode() {
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        saveTeams(Team("Agua/Lluvia", mutableListOf(TeamPokemon("Squirtle", type1 = "Agua", move1 = "Surf"))))
        val list = openTeamList()

        teamMenu(list, 0, R.id.action_export_qr)
        val sheet = list.supportFragmentManager.findFragmentByTag("QrExportBottomSheet")!!.requireView()
        val share = sheet.findViewById<View>(R.id.btnShare)
        // The image is read only after the share button is enabled.
        waitUntil { share.isEnabled }
        assertEquals("Agua/Lluvia", sheet.text(R.id.txtTeamName))
        // What a scanner reads from the code on screen.
        val qr = (sheet.findViewById<ImageView>(R.id.imageQr).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The bitmap's ARGB pixels go to ZXing's QRCodeReader, and the decoded text is the team as
        // Gson JSON.
        val scanned = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals("Squirtle", Gson().fromJson(scanned, Team::class.java).pokemon.single().name)

        share.performClick()
        val chooser = shadowOf(list).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file's name drops the slash from "Agua/Lluvia", because a slash cannot appear
        // in a URI's last path segment.
        assertEquals("net.priredex.www.priredex.provider" to "qr_AguaLluvia.png", stream.authority to stream.lastPathSegment)
        // The gallery's picture is the first one the (shadow) MediaStore hands out.
        val png = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), png)
        sheet.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Código QR guardado en la galería", ShadowToast.getTextOfLatestToast())
        val saved = shadowOf(ctx.contentResolver).insertStatements.single().contentValues
        // The gallery entry keeps the slash in its display name, unlike the shared file, and is
        // placed under Pictures/PrireDex.
        assertEquals("qr_Agua/Lluvia.png" to "Pictures/PrireDex", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME) to saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertTrue(png.size() > 0)

        val toolbar = list.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.findItem(R.id.action_import_qr).isVisible)
        shadowOf(list).clickMenuItem(R.id.action_import_qr)
        val scan = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(QrScannerActivity::class.java.name, scan.component!!.className)
        // The scanner's answer is replayed as a qr_value extra holding the decoded JSON.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("qr_value", scanned))
        assertEquals("Equipo importado", ShadowToast.getTextOfLatestToast())
        // A QR import whose name already exists gets a " (2)" suffix, unlike the file import
        // above.
        assertEquals(listOf("Agua/Lluvia", "Agua/Lluvia (2)"), storedTeams().map { it.name })
    }

    @Test
    fun teamDetailShowsThePokemonCardsWhoseNameTypeAbilityItemAndMovesOpenTheWikiOrTheSearch() {
        // move1 is an English move name, while move2 is missing from the downloaded move list; the
        // taps below show how each one is resolved.
        saveTeams(Team("Voltios", mutableListOf(TeamPokemon("Pikachu", "Macho", 50, "Eléctrico", ability = "Electricidad estática",
            item = "Restos", move1 = "Thunder Shock", move2 = "Voltio cruel"))))
        val detail = openDetail(openTeamList()).get()
        assertEquals("Voltios", detail.text(R.id.textTitle))
        // The evaluate button stays hidden for this one-Pokémon team, while the three-member
        // trio() team can be evaluated.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnEvaluate).visibility)
        val card = item(detail, R.id.pokemonList, 0)
        assertEquals("Nv. 50", card.text(R.id.pokemonLevel))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.pokemonGender).visibility)

        fun tap(id: Int): Intent = card.findViewById<View>(id).performClick().let { shadowOf(detail).nextStartedActivity }
        // typeImage1 opens "Tipo" followed by the type, and the English move1, "Thunder Shock",
        // opens its Spanish page, Impactrueno.
        for ((id, page) in listOf(R.id.pokemonName to "Pikachu", R.id.typeImage1 to "Tipo Eléctrico",
                R.id.ability to "Electricidad estática", R.id.item to "Restos", R.id.move1 to "Impactrueno")) {
            val intent = tap(id)
            assertEquals(MainActivity::class.java.name to page, intent.component!!.className to intent.getStringExtra("page"))
        }
        // A move the wiki's move list doesn't hold is looked up with the search.
        val search = tap(R.id.move2)
        assertEquals(SearchActivity::class.java.name to "Voltio cruel", search.component!!.className to search.getStringExtra(SearchManager.QUERY))
    }

    @Test
    fun addsEditsAndRemovesAPokemonThroughTheFormWithItsSuggestionsAndWikiData() {
        saveTeams(Team("Nuevo"))
        val detail = openDetail(openTeamList())
        detail.get().findViewById<View>(R.id.fabAddPokemon).performClick()
        // visible() attaches the form to a window, which the autocomplete drop-downs in pick need.
        var form = Robolectric.buildActivity(PokemonFormActivity::class.java, shadowOf(detail.get()).nextStartedActivity).setup().visible().get()
        assertEquals("Añadir Pokémon", form.text(R.id.textTitle))
        // Picking a name asks the wiki for its picture and its types.
        awaitVolley(2) { pick(form, R.id.inputName, "pika", "Pikachu") }
        assertEquals("Eléctrico", form.text(R.id.inputType1))
        pick(form, R.id.inputAbility, "Elec", "Electricidad estática")
        pick(form, R.id.inputItem, "res", "Restos")
        pick(form, R.id.inputMove1, "Impac", "Impactrueno")
        shadowOf(form).clickMenuItem(R.id.action_save)
        // Saving finishes the form right away and writes the team to storage.
        assertTrue(form.isFinishing)
        val added = storedTeams()[0].pokemon.single()
        assertEquals(listOf("Pikachu", "Eléctrico", "", "Electricidad estática", "Restos", "Impactrueno"),
            listOf(added.name, added.type1, added.type2, added.ability, added.item, added.move1))
        // type2 stays empty for a Pokémon with one type, and the picture URL is checked only by
        // its prefix and file name.
        assertTrue(added.imageUrl, added.imageUrl.startsWith("https://images.media-cdn.example/") && added.imageUrl.endsWith("/Pikachu.png"))

        // pause and resume let the detail screen show the saved Pokémon before its edit button is
        // looked up.
        detail.pause().resume()
        item(detail.get(), R.id.pokemonList, 0).findViewById<View>(R.id.editBtn).performClick()
        form = Robolectric.buildActivity(PokemonFormActivity::class.java, shadowOf(detail.get()).nextStartedActivity).setup().visible().get()
        assertEquals("Editar Pokémon" to "Pikachu", form.text(R.id.textTitle) to form.text(R.id.inputName))
        form.findViewById<EditText>(R.id.inputLevel).setText("50")
        shadowOf(form).clickMenuItem(R.id.action_save)
        // copy(level = 50) proves that the edit changed the level and left every other field as
        // first saved.
        assertEquals(added.copy(level = 50), storedTeams()[0].pokemon.single())

        detail.pause().resume()
        item(detail.get(), R.id.pokemonList, 0).findViewById<View>(R.id.deleteBtn).performClick()
        // Deleting a Pokémon asks for confirmation first.
        answerDialog()
        assertEquals(emptyList<TeamPokemon>(), storedTeams()[0].pokemon)
        assertEquals(View.VISIBLE, detail.get().findViewById<View>(R.id.emptyState).visibility)
    }

    @Test
    fun evaluatesATeamOfThreeWithScoreCoverageBalanceAndRedundancy() {
        saveTeams(trio())
        val evaluation = openEvaluation()
        assertEquals(View.GONE, evaluation.findViewById<View>(R.id.warningsCard).visibility)
        // The score text and the bar agree: 7.4/10 shows as 74 on the progress bar.
        assertEquals("7.4/10", evaluation.text(R.id.scoreText))
        assertEquals(74, evaluation.findViewById<ProgressBar>(R.id.scoreProgress).progress)
        val defensive = evaluation.text(R.id.defensiveText)
        assertTrue(defensive, "Eléctrico: 2 débiles" in defensive && "Tierra: Charizard" in defensive)
        assertEquals("Cobertura: 55.6% de tipos cubiertos", evaluation.text(R.id.offensiveText).lines()[0])
        // The trio has six moves: Placaje is physical, Descanso is a status move, and the other
        // four are special, so 1/6 = 16.7% and 4/6 = 66.7%.
        assertEquals("Físicos: 1 (16.7%)\nEspeciales: 4 (66.7%)\nEstado: 1 (16.7%)", evaluation.text(R.id.balanceText))
        assertEquals("Sin redundancias significativas.", evaluation.text(R.id.redundancyText))
    }

    @Test
    fun analysesAnEvaluatedTeamWithTheAiAndCountsTheDailyUse() {
        saveTeams(trio())
        val evaluation = openEvaluation()
        val button = evaluation.findViewById<TextView>(R.id.btnAIAnalysis)
        // The button shows uses made against the daily limit: 0 of 5 before the first analysis and
        // 1 of 5 after it.
        assertEquals("Análisis con IA (0/5)", button.text.toString())
        button.performClick()
        // The confirmation dialog must be accepted before the request is sent.
        answerDialog()
        val result = evaluation.findViewById<TextView>(R.id.aiResultText)
        waitUntil { result.visibility == View.VISIBLE }
        // The answer is about the evaluation that was sent: its moderate weakness to electric moves.
        assertTrue(result.text.toString(), result.text.startsWith("⚠️ Problemas") && "debilidades a Eléctrico" in result.text)
        assertEquals("Análisis con IA (1/5)", button.text.toString())
    }

    @Test
    fun generatesATeamWithTheAiFromTheWikisPokemonWithPicturesAndTypes() {
        val list = openTeamList()
        shadowOf(list).clickMenuItem(R.id.action_generate)
        // Idling lets the fragment manager add the bottom sheet before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = list.supportFragmentManager.findFragmentByTag("TeamGeneratorBottomSheet")!!.requireView()
        // The generator has its own counter: 10 uses a day, with 9 left after one team.
        assertEquals("Usos disponibles hoy: 10", sheet.text(R.id.txtTokensInfo))
        sheet.findViewById<View>(R.id.btnGenerate).performClick()
        answerDialog()
        waitUntil { storedTeams().isNotEmpty() }
        val team = storedTeams().single()
        // Generated teams are numbered in sequence and flagged isAutoGenerated.
        assertEquals("Equipo automático #1" to true, team.name to team.isAutoGenerated)
        assertEquals(6, team.pokemon.size)
        val pikachu = team.pokemon.single { it.name == "Pikachu" }
        assertEquals("Eléctrico", pikachu.type1)
        assertTrue(pikachu.imageUrl.endsWith("/Pikachu.png"))
        // Each move the AI gives must be one of the moves the repository loaded from the wiki.
        assertTrue(pikachu.move1, pikachu.move1 in PrireDexDataRepository.getAllMoves())
        // The snackbar's view is added on a later turn of the main looper.
        waitUntil { list.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Equipo generado", list.text(com.google.android.material.R.id.snackbar_text))
        assertEquals(9, AITokenManager.getTokenStatus(ctx, "team_generator").available)
    }

    @Test
    fun theGeneratorAsksTheAiOnceAfterARetriedDataLoadAndAReturnToTheApp() {
        val controller = Robolectric.buildActivity(TeamBuilderActivity::class.java, Intent(ctx, TeamBuilderActivity::class.java)).setup().visible()
        val list = controller.get()
        waitUntil { list.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        // The move data is gone, so the generator loads it first; that load finds the hosts down.
        PrireDexDataRepository.clearCache()
        shadowOf(list).clickMenuItem(R.id.action_generate)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = list.supportFragmentManager.findFragmentByTag("TeamGeneratorBottomSheet")!!.requireView()
        // With StandIns stopped, the generator's data load fails and the sheet shows its error
        // state, and the finally starts StandIns again before the retry.
        StandIns.stop()
        try {
            sheet.findViewById<View>(R.id.btnGenerate).performClick()
            answerDialog()
            waitUntil { sheet.findViewById<View>(R.id.errorState).visibility == View.VISIBLE }
        } finally {
            StandIns.start()
        }
        sheet.findViewById<View>(R.id.btnRetry).performClick()
        answerDialog()
        // A used token shows the AI request has gone out, and the app is then sent to the
        // background and resumed before the answer arrives.
        waitUntil { AITokenManager.getTokenStatus(ctx, "team_generator").used > 0 }
        // The user leaves the app while the AI answers, and comes back.
        controller.pause().stop().start().resume()
        waitUntil { storedTeams().isNotEmpty() }
        // Nine uses left and a single stored team show the AI was asked once, not again after the
        // retry or the resume.
        assertEquals(9, AITokenManager.getTokenStatus(ctx, "team_generator").available)
        assertEquals(1, storedTeams().size)
    }

    @Test
    fun cacheInspectorStaysHiddenForALockedUser() {
        // "1234" is refused, so the user stays locked: the cache inspector entry is hidden, while
        // refresh is still shown.
        assertFalse(UnlockManager.unlock(ctx, "1234"))
        val toolbar = openTeamList().findViewById<Toolbar>(R.id.toolbar)
        assertFalse(toolbar.menu.findItem(R.id.action_cache_inspector).isVisible)
        assertTrue(toolbar.menu.findItem(R.id.action_refresh_data).isVisible)
    }

    // ---- Helpers ----

    /** Opens the team list as the drawer does (no extras) and waits until its data has loaded. */
    private fun openTeamList(): TeamBuilderActivity {
        // visible() attaches the window so menus and dialogs can be clicked, and the wait ends
        // when the loading overlay hides after the data load.
        val activity = Robolectric.buildActivity(TeamBuilderActivity::class.java, Intent(ctx, TeamBuilderActivity::class.java))
            .setup().visible().get()
        waitUntil { activity.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        return activity
    }

    private fun openDetail(list: Activity): ActivityController<TeamDetailActivity> {
        item(list, R.id.teamList, 0).findViewById<View>(R.id.teamClickArea).performClick()
        // A click on teamClickArea opens the detail screen, and its recorded intent is replayed
        // into a visible controller.
        return Robolectric.buildActivity(TeamDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().visible()
    }

    /** Opens the first team from the list, then its evaluation, and waits for the result. */
    private fun openEvaluation(): Activity {
        val detail = openDetail(openTeamList()).get()
        detail.findViewById<View>(R.id.btnEvaluate).performClick()
        val evaluation = Robolectric.buildActivity(TeamEvaluationActivity::class.java, shadowOf(detail).nextStartedActivity).setup().visible().get()
        // The scroll view with the results becomes visible only once the evaluation is done.
        waitUntil { evaluation.findViewById<View>(R.id.evaluationScrollView).visibility == View.VISIBLE }
        return evaluation
    }

    private fun trio() = Team("Trío", mutableListOf(
        TeamPokemon("Pikachu", type1 = "Eléctrico", move1 = "Impactrueno", move2 = "Placaje"),
        TeamPokemon("Squirtle", type1 = "Agua", move1 = "Surf", move2 = "Descanso"),
        TeamPokemon("Charizard", type1 = "Fuego", type2 = "Volador", move1 = "Lanzallamas", move2 = "Tajo aéreo")))

    /** Types [typed] into an autocomplete field, waits for [choice] among its suggestions and picks it. */
    private fun pick(activity: Activity, id: Int, typed: String, choice: String) {
        val field = activity.findViewById<AutoCompleteTextView>(id)
        field.requestFocus()
        field.setText(typed)
        // The suggestion adapter fills while the test waits, so the wait polls its items for the
        // exact choice before the drop-down is opened.
        waitUntil { (0 until field.adapter.count).any { field.adapter.getItem(it) == choice } }
        field.showDropDown()
        // Short idles let the popup show and the selection settle before performCompletion copies
        // the selected suggestion into the field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        field.listSelection = (0 until field.adapter.count).first { field.adapter.getItem(it) == choice }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        field.performCompletion()
        assertEquals(choice, field.text.toString())
    }

    /** Runs [action], then waits until the app's Volley queue has finished [count] requests. */
    private fun awaitVolley(count: Int, action: () -> Unit) {
        val finished = AtomicInteger()
        val queue = VolleyS.getInstance(ctx)!!.requestQueue
        // The listener counts every request the queue finishes, whatever its URL, and is removed
        // in finally so that later tests are not counted.
        val listener = RequestQueue.RequestFinishedListener<Any> { finished.incrementAndGet() }
        queue.addRequestFinishedListener(listener)
        try {
            action()
            waitUntil { finished.get() >= count }
        } finally {
            queue.removeRequestFinishedListener(listener)
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun item(activity: Activity, listId: Int, position: Int): View {
        val recycler = activity.findViewById<RecyclerView>(listId)
        // Rows are laid out on a later turn of the looper, so the wait keeps the code from reading
        // a position that is not yet bound.
        waitUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks [item] in the popup menu of the team row at [position]. */
    private fun teamMenu(list: Activity, position: Int, item: Int) {
        item(list, R.id.teamList, position).findViewById<View>(R.id.menuBtn).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The shadow exposes the popup's click listener, so the item is chosen without the popup
        // being drawn or touched.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the latest dialog's text field, if given, and presses its positive button. */
    private fun answerDialog(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // first searches the dialog's view tree for its first EditText, since AlertDialog exposes
        // no direct handle to a custom field.
        if (text != null) dialog.window!!.decorView.first(EditText::class.java)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This returns the view itself when it matches, otherwise the first match found depth-first
     * among its children in order, and null when a non-group view does not match.
     */
    private fun <T : View> View.first(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }

    /**
     * The teams are written under the same "mypref" and "Teams" key the screens read, replacing
     * any earlier list.
     */
    private fun saveTeams(vararg teams: Team) =
        ctx.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putString("Teams", Gson().toJson(teams.toList())).commit()

    /**
     * A missing key reads as "[]", so having no teams yields an empty list rather than null.
     */
    private fun storedTeams(): List<Team> =
        Gson().fromJson(ctx.getSharedPreferences("mypref", Context.MODE_PRIVATE).getString("Teams", "[]"),
            object : TypeToken<List<Team>>() {}.type)
}
