package net.priredex.www.priredex.features.main

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import java.util.Locale
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.search.SearchActivity
import org.json.JSONException

class RoutingActivity : AppCompatActivity() {

    private var widget = 0
    private var fRequestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Manejado automáticamente por el SplashScreen API
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // The condition is always true, so the splash screen stays up until this activity finishes
        // after routing.
        splashScreen.setKeepOnScreenCondition { true }

        // Instance of the RequestQueue
        fRequestQueue = VolleyS.getInstance(applicationContext)!!.requestQueue

        // Check if RoutingActivity was launched from the widget
        // Any value other than 1 in this extra routes to the main screen, and the extra defaults
        // to 1 when read.
        if (intent.hasExtra("fromwidget")) {
            widget = intent.getIntExtra("fromwidget", 1)
        }

        // Check if region selection is set, if not infer it from device locale
        val sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        val regionSelection = sharedPref.getInt("regionSelection", -1)
        val validChoices = setOf(R.id.esRadio, R.id.haRadio, R.id.noneRadio)
        // A stored value that is missing (-1) or no longer one of the three radio ids is replaced,
        // since resource ids can change between builds.
        if (regionSelection !in validChoices) {
            // Default to Spanish region based on device locale
            val editor = sharedPref.edit()
            editor.putInt("regionSelection", getSpanishRegionType())
            editor.apply()
        }

        // Get CSS and JS files from repository
        getCSSJS()

        // Start the corresponding activity
        startActivity()
    }

    fun getDeviceLocale(context: Context): Locale {
        // On API 24 and up the first entry of the locale list is the preferred one; older versions
        // expose a single locale.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0)
        } else {
            context.resources.configuration.locale
        }
    }

    fun getSpanishRegionType(): Int {
        val locale = getDeviceLocale(applicationContext)
        val language = locale.language.lowercase()
        val region = locale.country.uppercase()

        return when {
            // For example es-MX gives the haRadio choice, es-ES gives esRadio, and en-US gives
            // noneRadio.
            language != "es" -> R.id.noneRadio
            region == "ES" -> R.id.esRadio
            else -> R.id.haRadio
        }
    }

    /**
     * The request is asynchronous and the activity finishes right after queueing it, so the
     * responses only write preferences and show toasts.
     */
    private fun getCSSJS() {
        // 1. Definir la URL
        val url = "https://www.appdata.example/api.php?action=wikidexappassetbundle&format=json&formatversion=2"

        // 2. Crear la petición
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET,
            url,
            null,

            // --- AQUÍ EMPIEZA LA LAMBDA SUCCESS (Éxito) ---
            Response.Listener { response ->
                try {
                    // 1. Extraer el objeto principal
                    val bundleData = response.getJSONObject("wikidexappassetbundle")

                    // 2. Extraer y leer la lista de recursos
                    val resources = bundleData.getJSONArray("resources")

                    // 3. Extraer los textos
                    val comun = resources.getJSONObject(0).getString("content")
                    // The resources are read by position: 0 common styles, 1 day styles, 2 night
                    // styles, 3 scripts. A shorter array throws and nothing is saved.
                    val stylesheetDia = resources.getJSONObject(1).getString("content")
                    val stylesheetNoche = resources.getJSONObject(2).getString("content")
                    val scripts = resources.getJSONObject(3).getString("content")
                    // 4. Guardar en SharedPreferences
                    val pref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
                    val editor = pref.edit()
                    // All four values go in one edit, so a failure before it leaves the earlier
                    // stored assets unchanged.
                    editor.putString("estilos", comun)
                    editor.putString("estilosdiurnos", stylesheetDia)
                    editor.putString("estilosnocturnos", stylesheetNoche)
                    editor.putString("scripts", scripts)
                    editor.apply()

                } catch (e: JSONException) {
                    // Si el JSON viene mal formado o cambia la estructura
                    Toast.makeText(applicationContext, "Error al leer los estilos y scripts", Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }
            },

            // --- AQUÍ EMPIEZA LA LAMBDA ERROR (Fallo) ---
            Response.ErrorListener { error ->
                Toast.makeText(applicationContext, "Error al cargar estilos desde el servidor", Toast.LENGTH_LONG).show()
            }
        )

        // 3. Añadir a la cola
        fRequestQueue!!.add(jsonObjectRequest)
    }

    private fun startActivity() {
        val intent: Intent = if (widget == 1) {
            Intent(this, SearchActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        startActivity(intent)
        // Finishing removes this routing screen from the back stack, so back does not return to
        // the splash.
        finish()
    }

}
