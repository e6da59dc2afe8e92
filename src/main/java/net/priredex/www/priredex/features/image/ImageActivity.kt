/*
 * Shows one wiki file. The title from the "image" extra goes into the toolbar, a Volley GET asks
 * the wiki's imageinfo query for the file's URL, and Glide loads that URL into the image view,
 * fitted to its center. A missing JSON field shows a not-found toast, and a network or HTTP
 * failure shows a connection toast.
 */
package net.priredex.www.priredex.features.image

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.core.VolleyS
import org.json.JSONException

/**
 * Shows the wiki file named by the "image" extra (without the "Archivo:" prefix): asks the wiki for
 * the file's URL, then displays it.
 */
class ImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_activity)

        // Without the extra the title is empty, and the query asks for the bare "Archivo:" title.
        val image = intent.getStringExtra("image") ?: ""
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.textTitle).text = image

        // Uri.encode escapes spaces, the colon and accented letters so the title fits in the query
        // string.
        val url = "https://www.priredex.net/api.php?action=query&prop=imageinfo&iiprop=url&format=json&titles=" +
                Uri.encode("Archivo:$image")
        val request = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
                try {
                    val pages = response.getJSONObject("query").getJSONObject("pages")
                    // The pages object is keyed by a page id the code does not know in advance, so
                    // it takes the first key; the query names only one title.
                    val page = pages.getJSONObject(pages.keys().next())
                    val fileUrl = page.getJSONArray("imageinfo").getJSONObject(0).getString("url")
                    Glide.with(this).load(fileUrl).apply(RequestOptions().fitCenter())
                        .into(findViewById<ImageView>(R.id.imageView))
                } catch (e: JSONException) {
                    Toast.makeText(this, "Archivo no encontrado", Toast.LENGTH_LONG).show()
                }
            },
            {
                Toast.makeText(this, "No se puede acceder al servidor. Comprueba tu conexión a Internet", Toast.LENGTH_LONG).show()
            })
        VolleyS.getInstance(applicationContext)!!.requestQueue.add(request)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
