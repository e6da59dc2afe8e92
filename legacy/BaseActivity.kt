/*
 * Reads the stored night-mode flag into a shared static, then picks the dark or light theme before
 * super.onCreate so that views inflated afterwards use it.
 */
package net.priredex.www.priredex

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        nightMode = getSharedPreferences("mypref", Context.MODE_PRIVATE).getBoolean("nightMode", false)

        if (nightMode) {
            setTheme(R.style.ActivityThemeDark)
        } else {
            setTheme(R.style.ActivityThemeLight)
        }

        super.onCreate(savedInstanceState)
    }

    companion object {
        @JvmStatic
        var nightMode = false
    }
}
