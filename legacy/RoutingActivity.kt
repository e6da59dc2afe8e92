/*
 * Routes the app at launch behind a splash screen. It starts clearing the cache directory on a
 * background thread and stores a locale-based default region if none exists. It then queues a
 * request whose response is saved as style and script strings in the "mypref" preferences, opens
 * SearchActivity or MainActivity, and finishes itself. The asset request is only queued here, so
 * its results are written after navigation has begun.
 */
package net.priredex.www.priredex

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest

import java.io.File
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RoutingActivity : AppCompatActivity() {
    private var fRequestQueue: RequestQueue? = null
    /**
     * Holds 1 when the activity was launched from a widget, which makes startActivity open
     * SearchActivity; otherwise it stays 0.
     */
    private var widget:Int = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen:SplashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        splashScreen.setKeepOnScreenCondition { true }
        fRequestQueue = VolleyS.getInstance(this.applicationContext)!!.requestQueue
        try {
            trimCache()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (intent.hasExtra("fromwidget")) {
            // getIntExtra falls back to 1 if the extra is present but not an int, which still
            // routes to SearchActivity.
            widget = intent.getIntExtra("fromwidget", 1)
        }
        // Pick a default region from the device locale on first run
        val prefs: SharedPreferences = this.getSharedPreferences("mypref", Context.MODE_PRIVATE)
        // Only written when the key is absent, so an existing value is never overwritten here.
        if (!prefs.contains("regionSelection")) {
            val edit: SharedPreferences.Editor = prefs.edit()
            // The stored value is a radio-button view id rather than a language code; see
            // getSpanishRegionType.
            edit.putInt("regionSelection", getSpanishRegionType())
            edit.apply()
        }
        getCSSJS()
        startActivity()
    }

    fun getDeviceLocale(context: Context): Locale {
        // From API 24 the configuration holds a locale list and its first entry is used; older
        // versions expose a single locale.
        return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
    }

    fun getSpanishRegionType(): Int {
        val locale = getDeviceLocale(this.applicationContext)
        val language = locale.language.lowercase(Locale.ROOT)
        val country = locale.country.uppercase(Locale.ROOT)

        // For example, es-MX gives haRadio, es-ES gives esRadio, and en-US or any other
        // non-Spanish language gives noneRadio.
        return if (language != "es") {
            R.id.noneRadio
        } else if (country.equals("ES")) {
            R.id.esRadio
        } else {
            R.id.haRadio
        }
    }

    private fun getCSSJS() {
        // URL to get contents from
        val forCssJsUrl = "https://www.priredex.net/api.php?action=wikidexappassetbundle&format=json&formatversion=2"
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, forCssJsUrl, null,
                { response ->
                    val estilos: String
                    val estilos_diurnos: String
                    val estilos_nocturnos: String
                    val scripts: String
                    try {
                        val bundleData: JSONObject = response.getJSONObject("wikidexappassetbundle")
                        val resources: JSONArray = bundleData.getJSONArray("resources")
                        // Resources are read by position, 0 to 3, into estilos, estilosdiurnos,
                        // estilosnocturnos and scripts; fewer than four entries throws
                        // JSONException.
                        estilos = resources.getJSONObject(0).getString("content")
                        estilos_diurnos = resources.getJSONObject(1).getString("content")
                        estilos_nocturnos = resources.getJSONObject(2).getString("content")
                        scripts = resources.getJSONObject(3).getString("content")
                        // Preferences are edited only after all four reads succeed, so a malformed
                        // response leaves the previous values intact.
                        val prefs: SharedPreferences = this.getSharedPreferences("mypref", Context.MODE_PRIVATE)
                        val edit: SharedPreferences.Editor = prefs.edit()
                        edit.putString("estilos", estilos)
                        edit.putString("estilosdiurnos", estilos_diurnos)
                        edit.putString("estilosnocturnos", estilos_nocturnos)
                        edit.putString("scripts", scripts)
                        edit.apply()
                    } catch (e: JSONException) {
                        Toast.makeText(this.applicationContext, "Error al leer los estilos y scripts", Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                }
        ) { //manejo de errores de red
            Toast.makeText(this.applicationContext, "Error al cargar estilos desde el servidor", Toast.LENGTH_LONG).show()
        }
        // The request is queued asynchronously; onCreate goes on to startActivity without waiting
        // for the response.
        fRequestQueue!!.add(jsonObjectRequest)
    }

    private fun startActivity() {
        val intent: Intent = if (widget == 1) {
            Intent(this, SearchActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        startActivity(intent)
        // Finishing removes this router from the back stack, so Back does not return to it.
        finish()
    }

    private fun trimCache() {
        // Deletion runs off the main thread; any exception is ignored and the result of deleteDir
        // is discarded.
        Thread {
            try {
                val dir = cacheDir
                if (dir != null && dir.isDirectory) {

                    deleteDir(dir)
                }
            } catch (ignored: Exception) {
            }
        }.start()
    }

    companion object {
        /**
         * Deletes depth-first, removing children before their parent, because File.delete fails on
         * non-empty directories. The first child that fails makes the method return false, leaving
         * the remaining entries in place.
         */
        fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                for (i in children!!.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
            }
            return dir!!.delete()
        }
    }
}
