/*
 * Checks the history list: an entry already stored in the History preference as Gson JSON, plus
 * two visits recorded through HistoryWriter, are shown newest first, with a date shown only on the
 * first row of each day. Tapping a row starts MainActivity on its title, and the clean menu item
 * confirmed through the dialog's positive button empties both the adapter and the stored list.
 */
package net.priredex.www.priredex.features.history

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.time.Duration
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.HistoryWriter
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The history list: visits grouped by day, an entry opens its page, and the list is cleared. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @Test
    fun historyGroupsVisitsByDayOpensOneAndClearsAll() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0)
        // Seeds one entry in the same JSON form the app reads, dated on a day the visits recorded
        // below do not share, so it forms a group of its own.
        prefs.edit().putString("History", Gson().toJson(listOf(HistoryItem("Gengar", "lunes, 1 de enero de 2024")))).apply()
        val writer = HistoryWriter(RuntimeEnvironment.getApplication())
        for (title in listOf("Charizard", "Pikachu")) {
            // record finishes later, so each title is awaited in the preference before the next is
            // recorded; that keeps Pikachu newer than Charizard.
            writer.record(title)
            waitUntil { prefs.getString("History", "")!!.contains(title) }
        }

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().visible().get()
        val list = history.findViewById<RecyclerView>(R.id.recycler_view)
        val size = history.resources.displayMetrics
        list.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, size.widthPixels, size.heightPixels)
        // Three rows, the two recorded visits and the seeded entry, whose view holders exist only
        // after the explicit layout above.
        val rows = (0 until 3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Pikachu", "Charizard", "Gengar"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // Charizard shares Pikachu's day, so its date is GONE; Gengar starts another day and shows
        // its own.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.date).visibility })
        assertEquals("lunes, 1 de enero de 2024", rows[2].findViewById<TextView>(R.id.date).text.toString())

        rows[1].performClick()
        val opened = shadowOf(history).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("Charizard", opened.getStringExtra("page"))

        shadowOf(history).clickMenuItem(R.id.action_clean)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the clearing and the adapter update run on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(0, list.adapter!!.itemCount)
        // Cleared history is stored as an empty JSON array rather than removed.
        assertEquals("[]", prefs.getString("History", null))
    }
}
