/*
 * Shows the settings screen and keeps three preferences in the private "mypref" store in step with
 * its controls: a night mode switch, an image switch and a region radio group. Each control is
 * first set from a stored or current value, then given a listener that writes every change back
 * with apply(). Only a night mode change also rebuilds the activity.
 */
package net.priredex.www.priredex

import android.content.Context
import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.materialswitch.MaterialSwitch

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings) //inflate layout

        val prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        val disableImages = prefs.getBoolean("disableImages", false)
        // The stored region is a radio button view id, and noneRadio is checked when nothing has
        // been saved yet.
        val regionSelection = prefs.getInt("regionSelection", R.id.noneRadio)

        /* setup toolbar */
        val settingsToolbar: Toolbar? = findViewById(R.id.toolbar)

        setSupportActionBar(settingsToolbar)

        //set activity title
        val title = findViewById<TextView>(R.id.textTitle)
        title.text = "Configuración"

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val nightModeSwitchCompat = findViewById<MaterialSwitch>(R.id.nightMode)

        // The state is set before the listener is attached, so this initial value is neither
        // written back nor able to call recreate().
        nightModeSwitchCompat.isChecked = BaseActivity.nightMode

        nightModeSwitchCompat.setOnCheckedChangeListener { _, isChecked ->
            val editor = prefs.edit()
            editor.putBoolean("nightMode", isChecked)
            editor.apply()

            // recreate() runs onCreate again, and the switch is then set from
            // BaseActivity.nightMode.
            recreate()
        }

        val imageModeSwitchCompat = findViewById<MaterialSwitch>(R.id.imageMode)

        imageModeSwitchCompat.isChecked = disableImages

        imageModeSwitchCompat.setOnCheckedChangeListener { _, isChecked ->
            val editor = prefs.edit()
            editor.putBoolean("disableImages", isChecked)
            editor.apply()
        }

        val regionSelector: RadioGroup = findViewById(R.id.regionSelector)

        regionSelector.check(regionSelection)

        regionSelector.setOnCheckedChangeListener { _, checkedId ->
            val editor = prefs.edit()
            editor.putInt("regionSelection", checkedId)
            editor.apply()
        }
    }

    /**
     * The toolbar up arrow goes to the back dispatcher, so it acts like the back button, and
     * returning true marks the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
