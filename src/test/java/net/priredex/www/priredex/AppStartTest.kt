/*
 * Drives the app's start in Robolectric. RoutingActivity is set up, and its next started intent
 * must name MainActivity. MainActivity is then built from that same intent, made visible, and
 * polled until the toolbar title matches and the WebView has been given HTML with that page title.
 * Afterwards the decor view is measured, laid out at the display size and drawn into a bitmap, so
 * the PNG and the printed text show the screen as rendered.
 */
package net.priredex.www.priredex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.main.RoutingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: the launcher routes to MainActivity, which renders the wiki's home page from the
 * stand-in server. Run alone (`mvn test -Dtest=AppStartTest`) it prints what the screen shows and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun launcherRoutesToMainActivityWhichRendersTheHomePage() {
        online()
        // Frames advance with the clock only, so the refresh spinner's endless animation can't
        // keep the looper busy.
        ShadowChoreographer.setPaused(true)
        val routing = Robolectric.buildActivity(RoutingActivity::class.java).setup().get()
        val next = shadowOf(routing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        // Passing the routing intent keeps whatever extras RoutingActivity put on it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        val title = main.findViewById<TextView>(R.id.textTitle)
        val webView = main.findViewById<WebView>(R.id.mainWebView)
        waitUntil { title.text.toString() == "PrireDex" && shadowOf(webView).lastLoadDataWithBaseURL != null }
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<title>PrireDex</title>"))

        // Measuring and laying out at the display size gives every view a size before drawing to
        // the bitmap.
        val root = main.window.decorView
        val size = main.resources.displayMetrics
        root.measure(
            View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, size.widthPixels, size.heightPixels)
        // Drawing into a real bitmap relies on the NATIVE graphics mode set on the class, and the
        // PNG is written at full quality.
        val screen = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Title: ${title.text}")
        println("Page: " + org.jsoup.Jsoup.parse(html).body().text().take(300))
    }
}
