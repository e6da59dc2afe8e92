/*
 * Opens MainActivity on a page, goes to SettingsActivity through the navigation drawer and changes
 * night mode, image mode and the region, then checks the effect on both screens. The controllers
 * are moved through pause, stop, restart and destroy by hand, in the order of a real return from
 * settings. Recreation is detected by comparing activity instances. The page check reads the last
 * HTML that the WebView's shadow received. A second test gives the unlock code field an empty code
 * and then an invalid one, and checks the toast and which unlock views are shown.
 */
package net.priredex.www.priredex.features.settings

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.navigation.NavigationView
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.MainActivity
import net.priredex.www.priredex.features.teambuilder.ai.UnlockManager
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings: night mode, images off and region, applied to the page on return; the unlock code. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun nightModeImagesOffAndRegionApplyToThePageOnReturn() {
        online()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("page", "Placaje")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A non-empty title is the sign that the page given in the "page" extra has loaded.
        waitUntil { main.get().findViewById<TextView>(R.id.textTitle).text.isNotEmpty() }
        main.get().findViewById<NavigationView>(R.id.navview).menu.performIdentifierAction(R.id.opcion_settings, 0)
        main.pause()
        // The drawer action only records the settings intent, so it is replayed here into its own
        // controller.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        main.stop()

        settings.get().findViewById<MaterialSwitch>(R.id.imageMode).performClick()
        settings.get().findViewById<RadioButton>(R.id.haRadio).performClick()
        val before = settings.get()
        // Night mode is clicked last because it recreates the screen, and the two earlier choices
        // must still show after that recreation.
        before.findViewById<MaterialSwitch>(R.id.nightMode).performClick()
        // The screen is recreated in the dark theme, showing the choices made.
        waitUntil { settings.get() !== before }
        assertFalse(isLightTheme(settings.get()))
        assertTrue(settings.get().findViewById<MaterialSwitch>(R.id.nightMode).isChecked)
        assertTrue(settings.get().findViewById<MaterialSwitch>(R.id.imageMode).isChecked)
        assertEquals(R.id.haRadio, settings.get().findViewById<RadioGroup>(R.id.regionSelector).checkedRadioButtonId)

        // Back on the page, it is read again with the new settings.
        settings.pause()
        val page = main.get()
        // MainActivity is brought back before settings is stopped and destroyed, matching the
        // lifecycle order of returning from one activity to another.
        main.restart().start().resume()
        settings.stop().destroy()
        // main.get() changes when MainActivity is recreated for the new theme, and the wait also
        // needs the WebView to have received its HTML.
        waitUntil { main.get() !== page && shadowOf(webView(main.get())).lastLoadDataWithBaseURL != null }
        assertFalse(isLightTheme(main.get()))
        // Tacleada is the Hispanoamérica name for Placaje, so the title proves the new region was
        // applied.
        assertEquals("Tacleada", main.get().findViewById<TextView>(R.id.textTitle).text.toString())
        assertTrue(shadowOf(webView(main.get())).lastLoadDataWithBaseURL.data.contains("<body class = 'wd_langv_es-419'>"))
        // With images switched off, the WebView no longer loads images automatically.
        assertFalse(webView(main.get()).settings.loadsImagesAutomatically)
    }

    @Test
    fun wrongUnlockCodeIsRefused() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.unlockCodeInput)
        val validate = activity.findViewById<View>(R.id.btnValidateCode)
        validate.performClick() // An empty code is ignored.
        assertNull(ShadowToast.getTextOfLatestToast())

        // A code in the wrong form is refused with a toast, leaves the user locked and keeps the
        // input shown, while the status and revoke views stay hidden.
        input.setText("0000-CODIGO-FALSO")
        validate.performClick()
        assertEquals("Código no válido", ShadowToast.getTextOfLatestToast())
        assertFalse(UnlockManager.isUnlimited(activity))
        assertEquals(View.VISIBLE, input.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.unlockStatus).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnRevokeUnlock).visibility)
    }

    private fun webView(main: MainActivity) = main.findViewById<WebView>(R.id.mainWebView)

    /**
     * This reads appcompat's isLightTheme attribute from the activity theme. A nonzero value means
     * light, so false proves the dark theme is in use.
     */
    private fun isLightTheme(activity: android.app.Activity): Boolean {
        val value = TypedValue()
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)
        return value.data != 0
    }

    /** Runs the main looper with the clock moving until [done] holds. */
}
