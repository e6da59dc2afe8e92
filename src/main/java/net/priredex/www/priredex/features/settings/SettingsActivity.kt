/*
 * Shows the settings screen and writes each change straight into the private "mypref" preferences.
 * It covers night mode, disabling images, a region radio group and an unlock-code section. The
 * night mode switch rebuilds the activity on every change, while the other controls only save
 * their value. The unlock section asks UnlockManager for the current state and calls
 * updateUnlockUI after each successful unlock or revoke, so the visible controls always match that
 * state.
 */
package net.priredex.www.priredex.features.settings

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.features.teambuilder.ai.UnlockManager

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // The defaults apply when a key was never stored: images stay enabled, and the region
        // falls back to the "none" radio button.
        val prefs = getSharedPreferences("mypref", MODE_PRIVATE)
        val disableImages = prefs.getBoolean("disableImages", false)
        val regionSelection = prefs.getInt("regionSelection", R.id.noneRadio)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<TextView>(R.id.textTitle).text = "Configuración"
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        val nightModeSwitch = findViewById<MaterialSwitch>(R.id.nightMode)
        // The initial state comes from the nightMode value inherited from BaseActivity, not from
        // the prefs read above.
        nightModeSwitch.isChecked = nightMode
        nightModeSwitch.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            val editor = prefs.edit()
            editor.putBoolean("nightMode", isChecked)
            editor.apply()
            // The new value is saved before recreate, so the rebuilt activity sees it when it
            // starts again.
            this@SettingsActivity.recreate()
        }
        val imageModeSwitch = findViewById<MaterialSwitch>(R.id.imageMode)
        imageModeSwitch.isChecked = disableImages
        imageModeSwitch.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            val editor = prefs.edit()
            editor.putBoolean("disableImages", isChecked)
            editor.apply()
        }

        val regionSelector = findViewById<RadioGroup>(R.id.regionSelector)
        // The stored value is the checked radio button's view id itself, which is restored here
        // and saved on every change.
        regionSelector.check(regionSelection)
        regionSelector.setOnCheckedChangeListener { radioGroup: RadioGroup?, checkedId: Int ->
            val editor = prefs.edit()
            editor.putInt("regionSelection", checkedId)
            editor.apply()
        }

        // Unlock code section
        val codeInput = findViewById<EditText>(R.id.unlockCodeInput)
        val btnValidate = findViewById<MaterialButton>(R.id.btnValidateCode)
        val unlockStatus = findViewById<TextView>(R.id.unlockStatus)
        val btnRevoke = findViewById<MaterialButton>(R.id.btnRevokeUnlock)
        updateUnlockUI(this, unlockStatus, btnRevoke, codeInput, btnValidate)
        btnValidate.setOnClickListener {
            val code = codeInput.text.toString()
            // An empty input is ignored silently, with no toast and no call into UnlockManager.
            if (code.isEmpty()) return@setOnClickListener
            if (UnlockManager.unlock(this, code)) {
                Toast.makeText(this, getString(R.string.eval_codigo_valido), Toast.LENGTH_SHORT)
                        .show()
                // The input is cleared only on success; an invalid code stays in the field so it
                // can be corrected.
                codeInput.text.clear()
                updateUnlockUI(this, unlockStatus, btnRevoke, codeInput, btnValidate)
            } else {
                Toast.makeText(this, getString(R.string.eval_codigo_invalido), Toast.LENGTH_SHORT)
                        .show()
            }
        }
        btnRevoke.setOnClickListener {
            UnlockManager.revoke(this)
            updateUnlockUI(this, unlockStatus, btnRevoke, codeInput, btnValidate)
        }
    }

    /**
     * The two states are mutually exclusive. When unlocked, the status text and revoke button show
     * and code entry is hidden; otherwise the reverse, with the status text hidden.
     */
    private fun updateUnlockUI(activity: SettingsActivity, unlockStatus: TextView,
                               btnRevoke: MaterialButton, codeInput: EditText,
                               btnValidate: MaterialButton) {
        if (UnlockManager.isUnlimited(activity)) {
            unlockStatus.visibility = View.VISIBLE
            unlockStatus.text = activity.getString(R.string.eval_desbloqueo_activo)
            btnRevoke.visibility = View.VISIBLE
            codeInput.visibility = View.GONE
            btnValidate.visibility = View.GONE
        } else {
            unlockStatus.visibility = View.GONE
            btnRevoke.visibility = View.GONE
            codeInput.visibility = View.VISIBLE
            btnValidate.visibility = View.VISIBLE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's Up arrow is routed through the back dispatcher, so it behaves exactly like
        // the back button; returning true marks it as handled.
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
