/*
 * Launches RoutingActivity under Robolectric and checks what it writes to the "mypref"
 * preferences: the regionSelection radio id taken from the locale, and four asset strings stored
 * after launch. The first test runs the main looper in 10 ms steps until "scripts" is stored, then
 * compares each stored value with the matching file under the stubs.data directory. The second
 * test changes the locale between launches to show that a stored choice outranks the locale.
 */
package net.priredex.www.priredex.features.main

import android.os.Looper
import java.io.File
import java.time.Duration
import net.priredex.www.priredex.R
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launch: the region comes from the locale and the wiki's CSS/JS bundle is stored. */
@RunWith(RobolectricTestRunner::class)
class RoutingActivityTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0)

    @Test
    @Config(qualifiers = "es-rMX")
    fun launchSetsTheRegionFromTheLocaleAndStoresTheAssetBundle() {
        online()
        Robolectric.buildActivity(RoutingActivity::class.java).setup()
        // A Mexican Spanish locale maps to haRadio, while es-rES in the next test maps to esRadio.
        assertEquals(R.id.haRadio, prefs.getInt("regionSelection", 0))
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); prefs.contains("scripts") }
        val assets = File(System.getProperty("stubs.data"), "assets")
        // The file list and the key list pair up by position, so common.css must equal "estilos",
        // day.css "estilosdiurnos", and so on.
        assertEquals(listOf("common.css", "day.css", "night.css", "scripts.js").map { File(assets, it).readText() },
            listOf("estilos", "estilosdiurnos", "estilosnocturnos", "scripts").map { prefs.getString(it, null) })
    }

    @Test
    fun aStoredRegionStaysUnlessItIsNoLongerAChoice() {
        RuntimeEnvironment.setQualifiers("es-rES")
        Robolectric.buildActivity(RoutingActivity::class.java).setup()
        assertEquals(R.id.esRadio, prefs.getInt("regionSelection", 0))
        RuntimeEnvironment.setQualifiers("en-rUS")
        Robolectric.buildActivity(RoutingActivity::class.java).setup()
        assertEquals(R.id.esRadio, prefs.getInt("regionSelection", 0))
        // No radio button has id -5, so the next launch must replace it with noneRadio even though
        // a value is stored.
        prefs.edit().putInt("regionSelection", -5).apply()
        Robolectric.buildActivity(RoutingActivity::class.java).setup()
        assertEquals(R.id.noneRadio, prefs.getInt("regionSelection", 0))
    }
}
