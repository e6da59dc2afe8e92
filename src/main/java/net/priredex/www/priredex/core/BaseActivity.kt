/*
 * Reads the nightMode flag from the private "mypref" preferences and applies the dark or light
 * theme, keeping the flag in a companion field shared by every subclass.
 */
package net.priredex.www.priredex.core

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import net.priredex.www.priredex.R

abstract class BaseActivity : AppCompatActivity() {
    protected val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        nightMode = sharedPref.getBoolean("nightMode", false)
        // The theme must be set before super.onCreate so views created from then on use it.
        setTheme(if (nightMode) R.style.ActivityThemeDark else R.style.ActivityThemeLight)
        super.onCreate(savedInstanceState)
    }

    companion object {
        @JvmStatic
        var nightMode = false
    }
}
