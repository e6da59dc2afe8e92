/*
 * Keeps the table-of-contents drawer list for the shown page: a header row at index 0 followed by
 * section rows. The rows come from sections handed over from a parsed page, from a MediaWiki parse
 * request for the title, or from a saved copy in FavoritesManager. initialize must run first,
 * since it creates the adapter that every loader notifies, and each loader starts with clear,
 * which resets the list to the header alone. currentTitle is shared by the loaders and the network
 * callbacks so that answers for an earlier title are ignored. Tapping a row passes its anchor to
 * onSectionSelected and closes the drawer at the end edge.
 */
package net.priredex.www.priredex.features.main

import android.content.Context
import android.net.Uri
import android.view.View

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONException

import net.priredex.www.priredex.core.RecyclerItemClickListener
import net.priredex.www.priredex.core.Section
import net.priredex.www.priredex.core.ToCAdapter

class TableOfContentsController(
    private val context:         Context,
    private val tocDrawer:       DrawerLayout,
    private val recyclerView:    RecyclerView,
    private val requestQueue:    RequestQueue,
    private val baseUrl:         String,
    private val favoritesManager: FavoritesManager,
    private val onSectionSelected: (anchor: String) -> Unit,
) {
    private var isOnline = true
    private var currentTitle: String? = null

    /**
     * The same header object is re-added by clear, so index 0 is the header after every reset and
     * section rows start at index 1.
     */
    private val tocHeader = Section("Índice", "", Section.HEADER_TYPE)
    val sectionList = mutableListOf<Section>()
    private lateinit var toCAdapter: ToCAdapter
    /**
     * Set when the last online answer had no sections or could not be read, so opening the drawer
     * does not fetch the same empty result again; clear sets it back to false.
     */
    var noSections = false

    fun initialize() {
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()

        sectionList.add(tocHeader)
        toCAdapter = ToCAdapter(sectionList)
        recyclerView.adapter = toCAdapter

        recyclerView.addOnItemTouchListener(
            RecyclerItemClickListener(context, object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The position indexes sectionList directly because the adapter was built on
                    // this list, so the header row's anchor is passed on too when it is tapped.
                    val section = sectionList[position]
                    onSectionSelected(section.anchor)
                    tocDrawer.closeDrawer(GravityCompat.END)
                }
            })
        )

        tocDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {
                // A size above 1 means rows beyond the header are already loaded, so only the
                // adapter is refreshed; with just the header, a fetch is made for the last title
                // unless it was already found to have no sections.
                when {
                    sectionList.size > 1 -> {
                        toCAdapter.setData(sectionList)
                        toCAdapter.notifyDataSetChanged()
                    }
                    !noSections && currentTitle != null -> {
                        requestOnline(currentTitle!!)
                    }
                }
            }
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })
    }

    fun setIsOnline(online: Boolean) {
        isOnline = online
    }

    fun loadFromPage(sections: List<Section>, title: String) {
        currentTitle = title
        clear()
        for (s in sections) {
            sectionList.add(s)
        }
        toCAdapter.notifyDataSetChanged()
    }

    fun requestOnline(title: String) {
        currentTitle = title
        clear()

        // Asks the MediaWiki parse API for the section list only, following redirects; the title
        // is URL-encoded so spaces and other reserved characters survive the query string.
        val url = "$baseUrl/api.php?action=parse&format=json&formatversion=2" +
                    "&prop=sections&redirects=&page=" + Uri.encode(title)

        val request = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
                // A late answer for a page no longer shown is dropped, so it adds nothing to the
                // current page's list.
                if (title != currentTitle) return@JsonObjectRequest
                try {
                    val sections = response.getJSONObject("parse").getJSONArray("sections")
                    if (sections.length() == 0) noSections = true
                    for (i in 0 until sections.length()) {
                        val sec = sections.getJSONObject(i)
                        // Tags made only of letters, digits, underscore or slash are stripped from
                        // the heading, so "<i>Foo</i> bar" becomes "Foo bar"; toclevel 1 and 2 get
                        // their own types and any other level, such as 3 or 4, gets the third.
                        sectionList.add(Section(
                            Regex("<(\\w|/)+>").replace(sec.getString("line"), ""),
                            sec.getString("anchor"),
                            when (sec.getInt("toclevel")) { 1 -> Section.LEVEL1_TYPE; 2 -> Section.LEVEL2_TYPE; else -> Section.LEVEL3_TYPE },
                        ))
                    }
                    toCAdapter.notifyDataSetChanged()
                } catch (e: JSONException) {
                    // An error object (no "parse") also leaves no sections to request again
                    noSections = true
                    e.printStackTrace()
                }
            },
            { _ ->
                if (title != currentTitle) return@JsonObjectRequest
                // On a failed request the row at index 1, the first after the header, is removed
                // if present, and a saved copy is then loaded if the page is a favorite.
                if (sectionList.size > 1) {
                    sectionList.removeAt(1)
                    toCAdapter.notifyItemRemoved(1)
                }
                if (favoritesManager.isFavorite(title)) {
                    requestOffline(title)
                }
            },
        )

        requestQueue.add(request)
    }

    fun requestOffline(title: String) {
        // Nothing changes when no saved list is returned; otherwise null entries are dropped and
        // the rest are appended after the header row that clear puts back.
        favoritesManager.loadToc(title)?.let { saved ->
            clear()
            sectionList.addAll(saved.filterNotNull())
            if (sectionList.isNotEmpty()) {
                toCAdapter.setData(sectionList)
                toCAdapter.notifyDataSetChanged()
            }
        }
    }

    fun clear() {
        noSections = false
        // Scrolls to the top first so a new list is not shown at the old offset.
        recyclerView.layoutManager?.scrollToPosition(0)
        sectionList.clear()
        sectionList.add(tocHeader)
        toCAdapter.setData(sectionList)
        toCAdapter.notifyDataSetChanged()
    }
}
