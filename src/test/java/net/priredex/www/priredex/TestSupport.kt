package net.priredex.www.priredex

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import kotlin.concurrent.thread
import net.priredex.www.priredex.features.wiki.data.local.WikiDatabase
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandIns

/**
 * Puts the device on Wi-Fi with Internet access, as the app's connectivity checks read it, and
 * starts the stand-in servers that answer for the app's hosts. The page cache is emptied, as on a
 * fresh install: the Room database outlives each test's application.
 */
fun online() {
    StandIns.start()
    val app = RuntimeEnvironment.getApplication()
    // Room rejects clearAllTables on the main thread, so it runs on another thread. join() keeps
    // the test waiting until the tables are empty.
    thread { WikiDatabase.getInstance(app).clearAllTables() }.join()
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    // The capabilities are attached to the current active network, which is the one the app's
    // checks query.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/**
 * Runs the main looper, where Volley and the coroutines deliver, until [done] holds or
 * [timeoutMs] passes. The looper's clock moves 50 ms a turn, so delayed tasks and the layout
 * pass a window schedules get their turn too.
 */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // The timeout is measured in wall-clock time, not looper time.
        if (System.currentTimeMillis() > end) fail("Timed out waiting")
        // Each turn advances the looper clock by 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The sleep gives background threads time to finish and post their results to the looper.
        Thread.sleep(20)
    }
}
