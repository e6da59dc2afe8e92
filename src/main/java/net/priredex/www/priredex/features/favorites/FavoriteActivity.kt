/*
 * Lists saved favorites by scanning the app's files directory for ".mht" files, dropping the
 * extension and sorting the names without regard to case. The names go to FavoritesAdapter, which
 * handles opening and deleting them. The layout's empty view appears whenever the list has no
 * rows.
 */
package net.priredex.www.priredex.features.favorites

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.util.Collections
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity

class FavoriteActivity : BaseActivity() {

    /**
     * Assigned once in onCreate, before any use.
     */
    private lateinit var favoritesAdapter: FavoritesAdapter

    @SuppressLint("WrongConstant")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.favorite_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toolbarTitle = findViewById<TextView>(R.id.textTitle)
        toolbarTitle.text = getString(R.string.favoritos)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val emptyView = findViewById<View>(R.id.empty)
        val favoriteView = findViewById<ListView>(R.id.fileList)
        // ListView switches to this view on its own when the adapter has no rows, including after
        // the last deletion.
        favoriteView.emptyView = emptyView

        val items = getFiles(filesDir.absolutePath)
        favoritesAdapter = FavoritesAdapter(
                this,
                R.layout.favorite_layout,
                items
        )
        favoriteView.itemsCanFocus = false
        favoriteView.adapter = favoritesAdapter
        // Taps are handled by the label and button in each row in FavoritesAdapter, so this
        // listener takes no action.
        favoriteView.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->  }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * A null path yields an empty list. mkdirs creates the directory on first use so that
     * listFiles has a directory to read.
     */
    private fun getFiles(directoryPath: String?): ArrayList<String> {
        val myFiles = ArrayList<String>()
        val myDirectory = if (directoryPath != null) File(directoryPath) else null
        myDirectory?.mkdirs()
        val listOfFiles = myDirectory?.listFiles()
        if (!listOfFiles.isNullOrEmpty()) {
            for (file in listOfFiles) {
                val path = file.path
                // Only ".mht" files are listed, so the matching ".srl" file does not add a second
                // entry for the same favorite.
                if (path.endsWith(".mht")) {
                    val name = file.name
                    // The regex removes the last extension only, so "A__B.v2.mht" becomes
                    // "A__B.v2".
                    myFiles += name.replaceFirst("[.][^.]+$".toRegex(), "")
                }
            }
        }
        // For example, ["beta", "Alpha"] becomes ["Alpha", "beta"].
        Collections.sort(myFiles, String.CASE_INSENSITIVE_ORDER)
        return myFiles
    }
}
