/*
 * Shows the saved favorite pages as a list. getFiles reads the app's files directory and keeps the
 * names of ".mht" files without their extension, sorted case-insensitively. FavoritesAdapter
 * handles opening and deleting each row, and the empty view appears when the list has no items.
 */
package net.priredex.www.priredex

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.util.Collections

class FavoriteActivity : BaseActivity() {
    private lateinit var favoritesAdapter: FavoritesAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val titulo = findViewById<TextView>(R.id.textTitle)
        titulo.setText(R.string.favoritos)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val emptyView = findViewById<View>(R.id.empty)
        val favoriteView = findViewById<ListView>(R.id.fileList)
        favoriteView.emptyView = emptyView

        // Names come from the files on disk, so a favorite exists exactly as long as its ".mht"
        // file does.
        val items = getFiles(filesDir.absolutePath)

        favoritesAdapter = FavoritesAdapter(this, R.layout.favorite_layout, items)
        favoriteView.isItemsCanFocus = false
        favoriteView.adapter = favoritesAdapter
        favoriteView.onItemClickListener = OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long -> }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun getFiles(directoryPath: String?): ArrayList<String> {
        val myFiles = ArrayList<String>()
        val directory = if (directoryPath != null) File(directoryPath) else null
        // mkdirs creates the directory if it is missing, so listFiles can return an array rather
        // than null for a fresh install.
        directory?.mkdirs()
        val files = directory?.listFiles()
        // An empty directory returns a new empty list at once; a null listing falls through and
        // yields the same empty result.
        if (files != null && files.isEmpty()) {
            return ArrayList()
        } else {
            if (files != null) {
                for (file in files) {
                    val path = file.path
                    if (path.endsWith(".mht")) {
                        // The regex strips only the last extension: "A__B.v2.mht" becomes
                        // "A__B.v2".
                        myFiles.add(file.name.replaceFirst("[.][^.]+$".toRegex(), ""))
                    }
                }
            }
        }
        // Case-insensitive order puts "alpha" before "Beta", whereas plain String order would put
        // uppercase letters first.
        Collections.sort(myFiles, String.CASE_INSENSITIVE_ORDER)
        return myFiles
    }
}
