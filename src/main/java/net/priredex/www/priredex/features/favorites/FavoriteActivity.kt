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

    private lateinit var userAdapter: FavoritesAdapter

    @SuppressLint("WrongConstant")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.favorite_activity)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        val toolbar_title = findViewById<View>(R.id.textTitle) as TextView
        toolbar_title.text = getString(R.string.favoritos)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val emptyView = findViewById<View>(R.id.empty)
        val favoriteView = findViewById<View>(R.id.fileList) as ListView
        favoriteView.emptyView = emptyView

        val items = getFiles(filesDir.absolutePath)
        userAdapter = FavoritesAdapter(
                this,
                R.layout.favorite_layout,
                items
        )
        favoriteView.itemsCanFocus = false
        favoriteView.adapter = userAdapter
        favoriteView.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ ->  }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun getFiles(DirectoryPath: String?): ArrayList<String> {
        val myFiles = ArrayList<String>()
        val myDirectory = if (DirectoryPath != null) File(DirectoryPath) else null
        // Creates the directory when it is missing, so listFiles() returns an empty array instead
        // of null on first use.
        myDirectory?.mkdirs()
        val listOfFiles = myDirectory?.listFiles()
        if (!listOfFiles.isNullOrEmpty()) {
            for (listOfFile in listOfFiles) {
                val path = listOfFile.path
                // Only ".mht" files count as favorites; the ".srl" files stored next to them are
                // skipped so each page shows once.
                if (path.endsWith(".mht")) {
                    val name = listOfFile.name
                    // Strips the last extension only: "A.B.mht" becomes "A.B".
                    myFiles += name.replaceFirst("[.][^.]+$".toRegex(), "")
                }
            }
        }
        // Sorted case-insensitively so "abra" and "Abra" sort next to each other.
        Collections.sort(myFiles, String.CASE_INSENSITIVE_ORDER)
        return myFiles
    }
}
