/*
 * Opens ImageActivity with and without an image extra and checks what it shows: the file name as
 * title and the decoded bitmap, or a toast when the file is unknown, the extra is absent or the
 * server cannot be reached. Native graphics mode gives the loaded bitmap real pixels to read.
 */
package net.priredex.www.priredex.features.image

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import net.priredex.www.priredex.R
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

/** The image viewer: shows the wiki file named by the "image" extra. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTest {

    @Test
    fun showsTheFileNamedByTheExtra() {
        online()
        // The title comes from the extra at once, before the image arrives.
        val activity = Robolectric.buildActivity(ImageActivity::class.java, intent("Pikachu.png")).setup().get()
        assertEquals("Pikachu.png", activity.findViewById<TextView>(R.id.textTitle).text)
        val view = activity.findViewById<ImageView>(R.id.imageView)
        waitUntil { view.drawable != null }
        // The stand-in's Pikachu.png is plain gold.
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        // The centre pixel, read as an ARGB int, shows the file was actually decoded rather than a
        // placeholder drawn.
        assertEquals(0xFFFFD700.toInt(), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }

    @Test
    fun unknownOrMissingFileAndServerDownShowAMessage() {
        online()
        Robolectric.buildActivity(ImageActivity::class.java, intent("No existe.png")).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Archivo no encontrado" }
        // Reset so the next wait cannot pass on the previous toast.
        ShadowToast.reset()
        // With no extra at all, the missing image name gives the same not-found message.
        Robolectric.buildActivity(ImageActivity::class.java).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Archivo no encontrado" }

        // Stopped inside the try and started again in finally, so later tests get it back even if
        // the wait fails.
        StandIns.stop()
        try {
            Robolectric.buildActivity(ImageActivity::class.java, intent("Gengar.png")).setup()
            waitUntil { ShadowToast.getTextOfLatestToast() == "No se puede acceder al servidor. Comprueba tu conexión a Internet" }
        } finally {
            StandIns.start()
        }
    }

    private fun intent(image: String) =
        Intent(RuntimeEnvironment.getApplication(), ImageActivity::class.java).putExtra("image", image)

    /** Runs the main looper with the clock moving (frames, layouts) until [done] holds. */
}
