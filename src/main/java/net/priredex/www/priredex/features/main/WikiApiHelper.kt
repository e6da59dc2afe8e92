/*
 * Wraps GET calls to the wiki's api.php on a shared Volley queue and reports results only through
 * the constructor callbacks, so no method returns anything. Each fetch method builds a query URL
 * from baseUrl and enqueues a JsonObjectRequest. On success it parses the JSON and invokes one
 * callback: a page title from either random lookup, an HTML fragment of related pages, or a list
 * of Langlink. A JSONException is printed and fires no callback, and of the Volley errors only a
 * TimeoutError reaches onNetworkError. The methods share no mutable state, so they can be called
 * in any order and repeatedly.
 */
package net.priredex.www.priredex.features.main

import android.net.Uri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import net.priredex.www.priredex.core.Langlink
import org.json.JSONException
import java.util.Random

/**
 * Requests are only ever added to requestQueue, never cancelled here, so whoever owns the queue
 * decides when pending calls are dropped.
 */
class WikiApiHelper(
    private val requestQueue: RequestQueue,
    private val baseUrl: String,
    private val onRandomResolved: (String) -> Unit,
    private val onRelatedPagesReady: (HTML: String) -> Unit,
    private val onLangLinksReady: (List<Langlink>) -> Unit,
    private val onNetworkError: () -> Unit,
) {
    fun fetchRandomArticle() {
        // rnlimit=1 asks for exactly one random title, and rnnamespace=0 keeps the pick to
        // ordinary articles.
        val url =
            "$baseUrl/api.php?action=query&format=json&list=random&rnnamespace=0&rnlimit=1"
        val request = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                try {
                    // Reads query.random[0].title; an empty or missing array throws JSONException,
                    // which is caught below, so no callback fires.
                    val title =
                        response
                            .getJSONObject("query")
                            .getJSONArray("random")
                            .getJSONObject(0)
                            .getString("title")
                    onRandomResolved(title)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error -> if (error is TimeoutError) onNetworkError() },
        )
        requestQueue.add(request)
    }

    fun fetchRandomPokemon() {
        // cmlimit=max asks for as many members as the server allows in one response; no
        // continuation is requested, so the pick is made only within that first batch.
        val url =
            "$baseUrl/api.php?action=query&list=categorymembers&format=json&cmtype=page&cmprop=title&cmtitle=Categor%C3%ADa:Lista_de_Pok%C3%A9mon_por_nombre&cmlimit=max"
        val request = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                try {
                    val cmembers =
                        response.getJSONObject("query").getJSONArray("categorymembers")
                    // Uniform index in [0, length), e.g. 500 members gives an index from 0 to 499.
                    val randomIndex = Random().nextInt(cmembers.length())
                    val pokemonPage =
                        cmembers.getJSONObject(randomIndex).getString("title")
                    // Shares onRandomResolved with fetchRandomArticle, so the receiver cannot tell
                    // which lookup produced the title.
                    onRandomResolved(pokemonPage)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error -> if (error is TimeoutError) onNetworkError() },
        )
        requestQueue.add(request)
    }

    fun fetchRelatedPages(title: String) {
        // Percent-encodes the title so spaces and reserved characters cannot break the query
        // string, e.g. "Mr. Mime" becomes "Mr.%20Mime".
        val encodedTitle = Uri.encode(title)
        // formatversion=2 makes "pages" a JSON array, which the getJSONArray call below relies on;
        // gsrlimit=3 and pilimit=3 match, so each of up to three similar pages can carry a
        // thumbnail.
        val url = baseUrl +
                "/api.php?action=query&format=json&formatversion=2&prop=pageimages%7Cpageprops&piprop=thumbnail&pithumbsize=400&ppprop=description&pilimit=3&generator=search&gsrsearch=morelike%3A" +
                encodedTitle + "&gsrnamespace=0&gsrlimit=3&gsrqiprofile=classic_noboostlinks&uselang=content&smaxage=86400&maxage=86400"
        val request = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                try {
                    // The result is an HTML fragment built from API strings. It ends up inside a
                    // single-quoted JavaScript string in a javascript: URL, so titles and thumbnail
                    // URLs are escaped for it (quotes and '%' as HTML entities).
                    val relatedHtml = StringBuilder("<h2>Páginas relacionadas</h2>")
                    val allPages =
                        response.getJSONObject("query").getJSONArray("pages")
                    for (i in 0 until allPages.length()) {
                        val page = allPages.getJSONObject(i)
                        // Fallback image, kept only when the page has no "thumbnail" key.
                        var thumbnail =
                            "https://images.fanwiki-cdn.example/mwuploads/fanwiki/d/da/latest/20081011120239/Imagen_no_disponible.svg"
                        // The same escaped string serves as both the link target and the visible
                        // card text.
                        val pageTitle = escapeHtml(page.getString("title")).replace("\\", "\\\\").replace("'", "\\'")
                        if (page.has("thumbnail")) {
                            val thumbnailObj = page.getJSONObject("thumbnail")
                            thumbnail = thumbnailObj.getString("source")
                        }
                        // CSS encoding runs first and HTML escaping second, e.g. "a b(1).png"
                        // becomes "a%20b%281%29.png" and then "a&#37;20b&#37;281&#37;29.png".
                        thumbnail = escapeHtml(encodeCssUrl(thumbnail))
                        relatedHtml
                            .append("<a href=\"/wiki/")
                            .append(pageTitle)
                            .append("\"><div class=\"related-card\">")
                            .append("<div class=\"related-image nodarkmode\" style=\"background-image: url(\\'")
                            .append(thumbnail)
                            .append("\\');\"></div>")
                            .append("<span class=\"related-title\" style=\"color:white !important\">")
                            .append(pageTitle)
                            .append("</span></div></a>")
                    }
                    // A present but empty "pages" array still yields the heading alone; a missing
                    // one throws, and no callback fires.
                    onRelatedPagesReady(relatedHtml.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error -> if (error is TimeoutError) onNetworkError() },
        )
        requestQueue.add(request)
    }

    /**
     * "&" is replaced first; otherwise the "&" inside entities added by the later replacements
     * would be escaped a second time.
     */
    private fun escapeHtml(text: String): String {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;").replace("%", "&#37;")
    }

    /**
     * Turns characters that could end a quoted CSS url() or break the style attribute into percent
     * codes; an existing "%" is left alone, so an already-encoded URL is not encoded twice.
     */
    private fun encodeCssUrl(url: String): String {
        return url.replace("\\", "%5C").replace("'", "%27").replace("\"", "%22")
            .replace("(", "%28").replace(")", "%29").replace(" ", "%20")
            .replace("\n", "%0A").replace("\r", "%0D")
    }

    fun fetchLangLinks(title: String) {
        val encodedTitle = Uri.encode(title)
        // action=parse reads the langlinks of the named page; a missing "parse" or "langlinks" key
        // throws and skips the callback.
        val url = baseUrl +
                "/api.php?action=parse&format=json&formatversion=2&prop=langlinks&page=" + encodedTitle
        val request = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                try {
                    val langlinks =
                        response.getJSONObject("parse").getJSONArray("langlinks")
                    val list = mutableListOf<Langlink>()
                    for (i in 0 until langlinks.length()) {
                        val langlink = langlinks.getJSONObject(i)
                        val lang = langlink.getString("lang")
                        // Six language codes get fixed Spanish labels; any other code uses the
                        // API's own langname.
                        val desc =
                            when (lang) {
                                "en" -> "Inglés (Bulbapedia)"
                                "ja" -> "Japonés (Pokémon Wiki)"
                                "fr" -> "Francés (Poképédia)"
                                "de" -> "Alemán (PokéWiki)"
                                "it" -> "Italiano (Pokémon Central Wiki)"
                                "zh" -> "Chino (52Poké Wiki)"
                                else -> langlink.getString("langname")
                            }
                        // Langlink takes the label, the URL and the foreign title, in that order.
                        list += Langlink(desc, langlink.getString("url"), langlink.getString("title"))
                    }
                    onLangLinksReady(list)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            { error -> if (error is TimeoutError) onNetworkError() },
        )
        requestQueue.add(request)
    }
}
