/*
 * Checks how QrPayload packs a team's JSON for a QR code, how QrExportBottomSheet reacts to
 * payloads that fit or don't, and how TeamBuilderActivity refuses scanned codes that are not
 * teams. Before each test it calls online() and launches the team list activity, and every sheet
 * is shown on that activity's fragment manager. Scans are simulated by clicking the import menu
 * item and feeding the started activity a result with a "qr_value" extra.
 */
package net.priredex.www.priredex.features.teambuilder.qr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import java.util.UUID
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.TeamBuilderActivity
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What a team's QR code holds, how large it may be, and which scanned codes are refused. */
@RunWith(RobolectricTestRunner::class)
class QrPayloadTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var list: TeamBuilderActivity

    @Before
    fun openTheTeamList() {
        online()
        list = Robolectric.buildActivity(TeamBuilderActivity::class.java, Intent(ctx, TeamBuilderActivity::class.java)).setup().get()
    }

    @Test
    fun smallTeamsTravelAsPlainJsonAndLargeOnesCompressed() {
        // A one-Pokémon team's JSON is short, so encode and decode both return it unchanged.
        val small = Gson().toJson(Team("Agua", mutableListOf(TeamPokemon("Squirtle"))))
        assertEquals(small, QrPayload.encode(small))
        assertEquals(small, QrPayload.decode(small))

        // The site address repeated 20 times in each of six members makes the JSON long but very
        // repetitive, which compresses well.
        val large = Gson().toJson(Team("Seis", MutableList(6) { TeamPokemon("Pokémon $it", imageUrl = "https://www.priredex.net/".repeat(20)) }))
        // This makes sure the fixture really is large, over 2500 characters, before the compressed
        // path is tested.
        assertTrue(large.length > 2500)
        val packed = QrPayload.encode(large)
        // A "GZ:" prefix marks a compressed payload, and the packed text must also be shorter than
        // the JSON it came from.
        assertTrue(packed.startsWith("GZ:") && packed.length < large.length)
        assertEquals(large, QrPayload.decode(packed))
    }

    @Test
    fun aTeamGetsACodeWhileItsPayloadFitsAndTheTooLargeMessageBeyond() {
        // About 2400 bytes of JSON: more than a code holds as it is, but it fits once compressed.
        val medium = Team("Seis", MutableList(6) { TeamPokemon("Pokémon $it", imageUrl = "https://www.priredex.net/".repeat(9)) })
        // Bytes are counted, not characters, because each "é" in "Pokémon" is two bytes in UTF-8,
        // so six names add six bytes over the character count.
        assertTrue(Gson().toJson(medium).toByteArray().size in 2331..2500)
        QrExportBottomSheet.newInstance(medium).show(list.supportFragmentManager, "medium")
        // Idling the main looper runs the show transaction, so the sheet's view exists before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle()
        val share = list.supportFragmentManager.findFragmentByTag("medium")!!.requireView().findViewById<View>(R.id.btnShare)
        // The share button is enabled once the code is ready.
        waitUntil { share.isEnabled }

        // Random text hardly compresses, so this payload stays above what a code holds.
        val big = Team("Enorme", mutableListOf(TeamPokemon("Pikachu", imageUrl = (1..120).joinToString("") { UUID.randomUUID().toString() })))
        // A sheet closed before its code is ready goes away quietly.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Uncaught exceptions on this thread, where Robolectric's main looper runs, are collected
        // instead of ending the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val closed = QrExportBottomSheet.newInstance(big)
            closed.show(list.supportFragmentManager, "closed")
            // The first call adds the sheet before it is dismissed; the second call after dismiss
            // completes the removal.
            list.supportFragmentManager.executePendingTransactions()
            closed.dismiss()
            list.supportFragmentManager.executePendingTransactions()
            QrExportBottomSheet.newInstance(big).show(list.supportFragmentManager, "qr")
            shadowOf(Looper.getMainLooper()).idle()
            val error = list.supportFragmentManager.findFragmentByTag("qr")!!.requireView().findViewById<TextView>(R.id.txtError)
            waitUntil { error.visibility == View.VISIBLE }
            assertEquals("El equipo es demasiado grande para un código QR", error.text.toString())
        } finally {
            // The previous handler is put back even if an assertion fails.
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        // The sheet dismissed before its code was ready must not have crashed.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun scannedCodesThatAreNotTeamsAreRefused() {
        // Three cases: a "GZ:" prefix on data that is not gzip, text that is not JSON, and JSON
        // that is not accepted as a team.
        for ((code, message) in listOf("GZ:esto no es gzip" to "El código QR no es válido",
                "https://www.priredex.net/" to "El código QR no contiene un equipo válido",
                """{"pokemon": []}""" to "El código QR no contiene un equipo válido")) {
            shadowOf(list).clickMenuItem(R.id.action_import_qr)
            // The activity started for the scan is taken, and its result is delivered as if a code
            // had been read.
            val scan = shadowOf(list).nextStartedActivityForResult.intent
            shadowOf(list).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("qr_value", code))
            // The scanned code is the assertion message, so a failure names the case.
            assertEquals(code, message, ShadowToast.getTextOfLatestToast())
        }
        // No refused code may have written the "Teams" entry of "mypref".
        assertEquals(null, ctx.getSharedPreferences("mypref", Context.MODE_PRIVATE).getString("Teams", null))
    }
}
