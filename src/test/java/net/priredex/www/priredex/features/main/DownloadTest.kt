/*
 * Follows a download from MainActivity's WebView to MediaStore: the first img src of the rendered
 * page is reported to the DownloadListener, and the bytes the app writes must match the file in
 * the test data directory. Exactly one insert must reach the external images collection, naming
 * the file, its MIME type and the Pictures folder. The output stream is registered on the expected
 * row URI before the download starts, so the app's write lands in a buffer the test can read.
 */
package net.priredex.www.priredex.features.main

import android.content.ContentUris
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import net.priredex.www.priredex.R
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.jsoup.Jsoup
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Downloading a file a page links to: the WebView reports it and the app saves it to MediaStore. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Test
    fun fileReportedByThePageIsSavedToPictures() {
        online()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java).putExtra("page", "Pikachu")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val page = main.findViewById<WebView>(R.id.mainWebView)
        waitUntil { shadowOf(page).lastLoadDataWithBaseURL != null }
        // Parsed without a base URI, so the src is taken exactly as written in the HTML.
        val url = Jsoup.parse(shadowOf(page).lastLoadDataWithBaseURL.data).selectFirst("img")!!.attr("src")

        val resolver = shadowOf(app.contentResolver)
        // Robolectric's MediaStore numbers inserted rows from 1.
        val saved = ByteArrayOutputStream()
        // Registered before onDownloadStart, since the write may begin right away.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        shadowOf(page).downloadListener.onDownloadStart(url, "Mozilla/5.0", null, "image/png", 0)

        // The stubs.data system property, with a relative default, locates the file served for
        // this image.
        val image = File(System.getProperty("stubs.data", "stubs/server/data"), "images/Pikachu.png").readBytes()
        // Waits until as many bytes as the file has are written; equal sizes could still hide
        // other bytes, hence the array check after.
        waitUntil { saved.size() == image.size }
        assertArrayEquals(image, saved.toByteArray())
        // single() fails unless exactly one insert was made.
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pikachu.png", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(Environment.DIRECTORY_PICTURES, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    /** Runs the main looper with the clock moving until [done] holds. */
}
