// Stand-in for the wiki hosts' MediaWiki API (api.php), editor (index.php) and article views
// (/wiki/...), used by the tests and the start command. Every answer is computed from WikiData.
package stubs

import java.security.MessageDigest
import stubs.WikiData.Companion.encode
import stubs.WikiData.Companion.escape
import stubs.WikiData.Companion.fold
import stubs.WikiData.Companion.normalize

class WikiApi(private val data: WikiData) {

    private class Hit(val page: Page, val redirect: Page? = null)

    fun handle(req: Request): Response = when {
        req.path == "/api.php" -> api(req)
        req.path == "/index.php" -> index(req)
        req.path.startsWith("/wiki/") -> view(StandIns.decodePath(req.path.removePrefix("/wiki/")), req.host)
        else -> Response.notFound()
    }

    private fun api(req: Request): Response = when (val action = req.param("action")) {
        // With no action, MediaWiki's api.php falls back to its help module, while this stub
        // answers with a noaction error.
        null -> error("noaction", "The action parameter must be set.")
        "query" -> query(req)
        "parse" -> parse(req)
        "opensearch" -> opensearch(req)
        in STANDARD_ACTIONS -> error("badvalue", "Unrecognized value for parameter \"action\": $action.")
        // Any other action is the site's own: with a title it is the page action, without one the
        // asset bundle. The reply is keyed by the action's name as requested.
        else -> if (req.param("title") != null) pageAction(req, action) else Response.json(mapOf(action to mapOf(
            "resources" to data.assets.map { (name, content) ->
                mapOf("name" to name, "type" to name.substringAfterLast('.'), "content" to content)
            })))
    }

    private fun pageAction(req: Request, action: String): Response {
        val (page, redirects) = data.resolve(req.param("title")!!, follow = true)
        if (page == null) return error("missingtitle", "The page you specified doesn't exist.", 404)
        val r = data.render(page, req.host)
        val body = Json.write(mapOf(action to linkedMapOf(
            "title" to page.title,
            "displaytitle" to displayTitle(page),
            "text" to r.html,
            "sections" to r.sections,
            "categories" to page.categories.map { mapOf("category" to it.replace(' ', '_')) },
            "userCanEdit" to !page.protected,
            "redirects" to redirects)))
        val etag = "\"" + sha1(body) + "\""
        if (req.headers["if-none-match"] == etag) return Response(304, headers = mapOf("ETag" to etag))
        return Response(200, body = body.toByteArray(), headers = mapOf("ETag" to etag))
    }

    private fun parse(req: Request): Response {
        val fv2 = fv2(req)
        val requested = req.param("page") ?: req.param("title") ?: return error("missingparam", "The \"page\" parameter must be set.")
        val (page, redirects) = data.resolve(requested, follow = req.query.containsKey("redirects"))
        if (page == null) return error("missingtitle", "The page you specified doesn't exist.")
        val rendered by lazy { data.render(page, req.host) }
        val out = linkedMapOf<String, Any>("title" to page.title, "pageid" to page.id)
        if (redirects.isNotEmpty()) out["redirects"] = redirects
        // MediaWiki's default prop list for action=parse also takes in links, templates, images,
        // externallinks, iwlinks, properties and parsewarnings, while this stub defaults to six
        // props. A prop value it does not know is skipped without the warning MediaWiki adds.
        val props = req.param("prop") ?: "text|langlinks|categories|sections|revid|displaytitle"
        for (prop in props.split('|')) when (prop) {
            "text" -> out["text"] = star(fv2, rendered.html)
            "sections" -> out["sections"] = rendered.sections
            "displaytitle" -> out["displaytitle"] = displayTitle(page)
            "revid" -> out["revid"] = revid(page)
            "categories" -> out["categories"] = page.categories.map {
                mapOf("sortkey" to "", (if (fv2) "category" else "*") to it.replace(' ', '_'))
            }
            "langlinks" -> out["langlinks"] = page.langlinks.map { (lang, title) ->
                val (langname, autonym) = LANGUAGES[lang] ?: (lang to lang)
                linkedMapOf("lang" to lang, "url" to "https://www.fanwiki.example/$lang/wiki/${encode(title)}",
                    "langname" to langname, "autonym" to autonym, (if (fv2) "title" else "*") to title)
            }
            "wikitext" -> {
                val section = req.param("section")?.toIntOrNull()
                val text = if (section == null) page.wikitext else data.wikitextSection(page.wikitext, section)
                    ?: return error("nosuchsection", "There is no section $section in ${page.title}.")
                out["wikitext"] = star(fv2, text)
            }
        }
        return Response.json(mapOf("parse" to out))
    }

    private fun opensearch(req: Request): Response {
        val search = req.param("search").orEmpty()
        val namespaces = namespaces(req.param("namespace"))
        val limit = limit(req.param("limit"), 10)
        val titles = data.pages.filter { it.ns in namespaces && fold(it.title).startsWith(fold(search)) }
            .map { it.title }.sortedBy { fold(it) }.take(limit)
        return Response.json(listOf(search, titles, titles.map { "" }, titles.map { "https://${req.host}/wiki/${encode(it)}" }))
    }

    private fun query(req: Request): Response {
        val fv2 = fv2(req)
        val out = linkedMapOf<String, Any>()
        val cont = linkedMapOf<String, Any>()
        // Titles are looked up as given. A redirects parameter is not honoured here, so a
        // redirect's title yields the redirect page itself, whereas MediaWiki with redirects set
        // reports the target page.
        var set: List<Pair<String, Page?>>? = req.param("titles")?.split('|')?.map { normalize(it) to data.get(it) }
        req.param("titles")?.split('|')?.filter { normalize(it) != it }?.let { changed ->
            if (changed.isNotEmpty()) out["normalized"] = changed.map { mapOf("from" to it, "to" to normalize(it)) }
        }
        var searchIndex = emptyMap<Int, Int>()
        // Only the search and categorymembers generators exist here. MediaWiki offers a generator
        // for most list and prop modules, such as allpages or links.
        when (req.param("generator")) {
            null -> {}
            "search" -> {
                val (hits, total) = search(req, "gsr")
                val offset = req.param("gsroffset")?.toIntOrNull() ?: 0
                if (offset + hits.size < total) cont["gsroffset"] = offset + hits.size
                searchIndex = hits.withIndex().associate { (i, h) -> h.page.id to offset + i + 1 }
                set = hits.map { it.page.title to it.page }
            }
            "categorymembers" -> {
                val (members, next) = categoryMembers(req, "gcm") ?: return badCategory()
                if (next != null) cont["gcmcontinue"] = next
                set = members.map { it.title to it }
            }
            else -> return error("badvalue", "Unrecognized value for parameter \"generator\".")
        }
        // An unknown list value ends the whole request with an error here, while MediaWiki drops
        // it with an unrecognized-value warning and still answers the rest.
        for (list in req.param("list")?.split('|').orEmpty()) when (list) {
            "random" -> out["random"] = random(req, "rn").map { linkedMapOf("id" to it.id, "ns" to it.ns, "title" to it.title) }
            "search" -> {
                val (hits, total) = search(req, "sr")
                val offset = req.param("sroffset")?.toIntOrNull() ?: 0
                if (offset + hits.size < total) cont["sroffset"] = offset + hits.size
                out["searchinfo"] = mapOf("totalhits" to total)
                out["search"] = hits.map { searchResult(it, req) }
            }
            "categorymembers" -> {
                val (members, next) = categoryMembers(req, "cm") ?: return badCategory()
                if (next != null) cont["cmcontinue"] = next
                val props = (req.param("cmprop") ?: "ids|title").split('|')
                out["categorymembers"] = members.map { p ->
                    linkedMapOf<String, Any>().apply {
                        if ("ids" in props) put("pageid", p.id)
                        if ("title" in props) { put("ns", p.ns); put("title", p.title) }
                        if ("sortkey" in props) put("sortkey", hex(p.sortKey))
                        // The prefix is always empty here. MediaWiki returns whatever prefix the
                        // page's category link sets, and empty only when the link sets none.
                        if ("sortkeyprefix" in props) put("sortkeyprefix", "")
                        if ("type" in props) put("type", typeOf(p))
                    }
                }
            }
            else -> return error("badvalue", "Unrecognized value for parameter \"list\": $list.")
        }
        if (!set.isNullOrEmpty()) {
            var missing = 0
            val entries = set.map { (title, page) ->
                val entry = if (page == null) linkedMapOf<String, Any>("ns" to WikiData.namespaceOf(title), "title" to title, "missing" to flag(fv2))
                else linkedMapOf<String, Any>("pageid" to page.id, "ns" to page.ns, "title" to page.title)
                page?.let { searchIndex[it.id] }?.let { entry["index"] = it }
                addProps(entry, title, page, req, fv2)
                (if (page == null) "${--missing}" else "${page.id}") to entry
            }
            out["pages"] = if (fv2) entries.map { it.second } else entries.toMap(LinkedHashMap())
        }
        val result = linkedMapOf<String, Any>()
        if (cont.isEmpty()) result["batchcomplete"] = flag(fv2)
        else result["continue"] = cont + ("continue" to if (req.param("generator") != null && req.param("list") == null) "${cont.keys.first()}||" else "-||")
        if (out.isNotEmpty()) result["query"] = out
        return Response.json(result)
    }

    private fun addProps(entry: MutableMap<String, Any>, title: String, page: Page?, req: Request, fv2: Boolean) {
        val props = req.param("prop")?.split('|').orEmpty()
        if ("imageinfo" in props && WikiData.namespaceOf(title) == 6) {
            val name = title.substringAfter(':')
            val size = data.imageSize(name)
            entry["imagerepository"] = if (page != null && size != null) "local" else ""
            if (page != null && size != null) {
                val iiprop = (req.param("iiprop") ?: "timestamp|user").split('|')
                val url = data.imageUrl(req.host, name)
                val info = linkedMapOf<String, Any>()
                if ("size" in iiprop) info += mapOf("size" to data.imageBytes(name)!!.size, "width" to size.first, "height" to size.second)
                // The data's images are smaller than any thumbnail box, so like MediaWiki it serves them at their own size.
                if (req.param("iiurlwidth") != null || req.param("iiurlheight") != null) info += mapOf("thumburl" to url, "thumbwidth" to size.first, "thumbheight" to size.second)
                if ("url" in iiprop) info += mapOf("url" to url, "descriptionurl" to "https://${req.host}/wiki/${encode(page.title)}",
                    "descriptionshorturl" to "https://${req.host}/index.php?curid=${page.id}")
                entry["imageinfo"] = listOf(info)
            }
        }
        if (page == null) return
        if ("pageimages" in props && page.image != null) {
            val size = data.imageSize(page.image)
            if (size != null && "thumbnail" in (req.param("piprop") ?: "thumbnail|name")) entry["thumbnail"] =
                mapOf("source" to data.imageUrl(req.host, page.image), "width" to size.first, "height" to size.second)
            entry["pageimage"] = page.image.replace(' ', '_')
        }
        if ("pageprops" in props && page.fields["description"] != null) entry["pageprops"] = mapOf("description" to page.fields["description"])
        if ("revisions" in props) {
            // Of the rvprop values, only content changes the output. The timestamp, flags, comment
            // and user that MediaWiki returns for the default rvprop are never added.
            val rvprop = (req.param("rvprop") ?: "ids|timestamp|flags|comment|user").split('|')
            val revision = linkedMapOf<String, Any>("revid" to revid(page), "parentid" to 0)
            if ("content" in rvprop) {
                val section = req.param("rvsection")?.toIntOrNull()
                val text = (if (section == null) page.wikitext else data.wikitextSection(page.wikitext, section)).orEmpty()
                val content = linkedMapOf<String, Any>("contentmodel" to "wikitext", "contentformat" to "text/x-wiki", (if (fv2) "content" else "*") to text)
                if (req.param("rvslots") != null) revision["slots"] = mapOf("main" to content) else revision += content
            }
            entry["revisions"] = listOf(revision)
        }
    }

    /** Search hits of one page of results, with the total count. */
    private fun search(req: Request, prefix: String): Pair<List<Hit>, Int> {
        val q = req.param("${prefix}search").orEmpty().trim()
        val namespaces = namespaces(req.param("${prefix}namespace"))
        val candidates = data.pages.filter { it.ns in namespaces }
        // Hits come from plain substring matches on folded text rather than from a search engine's
        // relevance ranking. For morelike, each category shared with the base page scores 2 and a
        // link in either direction scores 1. For intitle, every term must appear in the title. For
        // other queries, every term must appear in the title or the text; pages with all terms in
        // the title come first, then the rest by title.
        val hits: List<Hit> = when {
            q.startsWith("morelike:") -> {
                val base = data.resolve(q.removePrefix("morelike:"), follow = true).first
                if (base == null) emptyList() else {
                    val links = data.links(base).toSet()
                    candidates.filter { it.redirect == null && it != base }
                        .map { p -> p to p.categories.count { it in base.categories } * 2 + (if (p.title in links || base.title in data.links(p)) 1 else 0) }
                        .filter { it.second > 0 }.sortedWith(compareBy({ -it.second }, { it.first.title })).map { Hit(it.first) }
                }
            }
            q.startsWith("intitle:") -> {
                val terms = terms(q.removePrefix("intitle:"))
                val matches = candidates.filter { p -> terms.all { it in fold(p.title) } }
                val direct = matches.filter { it.redirect == null }
                direct.map { Hit(it) } + matches.filter { it.redirect != null }.mapNotNull { r ->
                    data.resolve(r.title, follow = true).first?.takeIf { it !in direct }?.let { Hit(it, r) }
                }.distinctBy { it.page }
            }
            else -> {
                val terms = terms(q)
                candidates.filter { it.redirect == null }
                    .map { p -> p to fold(p.title + " " + data.render(p, req.host).text) }
                    .filter { (_, text) -> terms.isNotEmpty() && terms.all { it in text } }
                    .sortedWith(compareBy({ (p, _) -> !terms.all { it in fold(p.title) } }, { (p, _) -> p.title }))
                    .map { Hit(it.first) }
            }
        }
        val offset = req.param("${prefix}offset")?.toIntOrNull() ?: 0
        return hits.drop(offset).take(limit(req.param("${prefix}limit"), 10)) to hits.size
    }

    private fun searchResult(hit: Hit, req: Request): Map<String, Any> {
        val props = (req.param("srprop") ?: "size|wordcount|timestamp|snippet").split('|')
        val text = data.render(hit.page, req.host).text
        return linkedMapOf<String, Any>("ns" to hit.page.ns, "title" to hit.page.title, "pageid" to hit.page.id).apply {
            if ("size" in props) put("size", hit.page.source.toByteArray().size)
            if ("wordcount" in props) put("wordcount", text.split(Regex("\\s+")).size)
            if ("snippet" in props) put("snippet", snippet(text, terms(req.param("srsearch").orEmpty().substringAfter(':'))))
            if ("redirecttitle" in props && hit.redirect != null) put("redirecttitle", hit.redirect.title)
        }
    }

    /** About 160 characters of [text] around the first match, each match in a searchmatch span. */
    private fun snippet(text: String, terms: List<String>): String {
        val folded = fold(text)
        val first = terms.mapNotNull { t -> folded.indexOf(t).takeIf { it >= 0 } }.minOrNull() ?: return ""
        val start = text.lastIndexOf(' ', maxOf(0, first - 60)).let { if (first - 60 <= 0 || it < 0) 0 else it + 1 }
        val end = text.indexOf(' ', minOf(text.length, first + 100)).let { if (it < 0) text.length else it }
        val out = StringBuilder()
        var i = start
        while (i < end) {
            val term = terms.firstOrNull { folded.startsWith(it, i) && i + it.length <= end }
            if (term != null) {
                out.append("<span class=\"searchmatch\">").append(escape(text.substring(i, i + term.length))).append("</span>")
                i += term.length
            } else out.append(escape(text[i++].toString()))
        }
        return out.toString()
    }

    /** One page of a category's members and the continue token for the next, or null if not a category. */
    private fun categoryMembers(req: Request, prefix: String): Pair<List<Page>, String?>? {
        val title = req.param("${prefix}title")?.let { normalize(it) }
        if (title == null || WikiData.namespaceOf(title) != 14) return null
        val category = title.substringAfter(':')
        val types = (req.param("${prefix}type") ?: "page|subcat|file").split('|')
        val namespaces = req.param("${prefix}namespace")?.let { namespaces(it) }
        val key = { p: Page -> Triple(TYPES.indexOf(typeOf(p)), p.sortKey, p.id) }
        val order = compareBy<Triple<Int, String, Int>>({ it.first }, { it.second }, { it.third })
        var members = data.pages.filter { category in it.categories && typeOf(it) in types && (namespaces == null || it.ns in namespaces) }
            .sortedWith(compareBy(order, key))
        val token = req.param("${prefix}continue").orEmpty()
        val startPrefix = req.param("${prefix}startsortkeyprefix")
        if (token.isNotEmpty()) {
            val parts = token.split('|')
            val from = Triple(TYPES.indexOf(parts[0]), unhex(parts.getOrElse(1) { "" }), parts.getOrElse(2) { "0" }.toIntOrNull() ?: 0)
            members = members.filter { order.compare(key(it), from) >= 0 }
        } else if (startPrefix != null) {
            members = members.filter { it.sortKey >= startPrefix.uppercase() }
        }
        val limit = limit(req.param("${prefix}limit"), 10)
        val next = members.getOrNull(limit)?.let { "${typeOf(it)}|${hex(it.sortKey)}|${it.id}" }
        return members.take(limit) to next
    }

    private fun random(req: Request, prefix: String): List<Page> {
        val namespaces = namespaces(req.param("${prefix}namespace"))
        return data.pages.filter { it.ns in namespaces && it.redirect == null }.shuffled().take(limit(req.param("${prefix}limit"), 1))
    }

    private fun index(req: Request): Response {
        val title = normalize(req.param("title") ?: "PrireDex")
        return if (req.param("action") == "edit" || req.param("mobileaction") != null) editor(title, req.host) else view(title, req.host)
    }

    /** The mobile view of a page; a #/editor/<section> fragment opens its editor, which loads the section's wikitext. */
    private fun editor(title: String, host: String): Response {
        val page = data.get(title)
        val content = page?.let { data.render(it, host).html } ?: "<p>Esta página aún no existe.</p>"
        val enc = encode(title)
        val heading = "<h1>${page?.let { displayTitle(it) } ?: escape(title)}</h1><div id=\"content\">$content</div>\n"
        return Response.html(document(title, heading + """
            <div id="editor" style="display:none"><p>No has iniciado sesión. Tu dirección IP quedará registrada en el historial.</p>
            <button class="anonymous" onclick="document.getElementById('editform').style.display=''">Editar sin registrarse</button>
            <form id="editform" style="display:none" method="post" action="/index.php?title=$enc&amp;action=submit">
            <textarea id="wpTextbox1" name="wpTextbox1" rows="20" style="width:100%"></textarea>
            <input type="hidden" id="wpSection" name="wpSection"><button type="submit">Guardar cambios</button></form></div>
            <script>
            var m = location.hash.match(/#\/editor\/(\w+)/);
            if (m) {
              document.getElementById('editor').style.display = '';
              document.getElementById('wpSection').value = m[1];
              fetch('/api.php?action=query&format=json&formatversion=2&prop=revisions&rvprop=content&rvslots=main&titles=$enc' +
                  (/^\d+$/.test(m[1]) ? '&rvsection=' + m[1] : ''))
                .then(function (r) { return r.json(); })
                .then(function (d) { document.getElementById('wpTextbox1').value = d.query.pages[0].revisions[0].slots.main.content; });
            }
            </script>""".trimIndent()))
    }

    private fun view(rawTitle: String, host: String): Response {
        val (page, _) = data.resolve(rawTitle, follow = true)
        page ?: return Response.html(document(normalize(rawTitle), "<p>Esta página aún no existe.</p>"), 404)
        return Response.html(document(page.title, "<h1>${displayTitle(page)}</h1>" + data.render(page, host).html))
    }

    private fun document(title: String, body: String) = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width\"><title>${escape(title)} - PrireDex</title>" +
        "<style>${data.assets[0].second}${data.assets[1].second}</style></head><body>$body</body></html>"

    private fun displayTitle(page: Page) = page.fields["displaytitle"] ?: escape(page.title)

    /**
     * The revision ID is a hash of the page's wikitext and source, and the parent ID beside it is
     * always 0. MediaWiki reports the stored IDs from the page's revision history.
     */
    private fun revid(page: Page) = (page.wikitext + page.source).hashCode() and 0x7fffffff

    private fun typeOf(page: Page) = when (page.ns) { 14 -> "subcat"; 6 -> "file"; else -> "page" }

    private fun terms(q: String) = fold(q).split(Regex("\\s+")).filter { it.isNotEmpty() }

    private fun namespaces(param: String?) = param?.split('|')?.mapNotNull { it.toIntOrNull() }?.toSet() ?: setOf(0)

    private fun limit(param: String?, default: Int) = if (param == "max") 500 else (param?.toIntOrNull() ?: default).coerceIn(1, 500)

    private fun fv2(req: Request) = req.param("formatversion") in setOf("2", "latest")

    private fun flag(fv2: Boolean): Any = if (fv2) true else ""

    private fun star(fv2: Boolean, value: String): Any = if (fv2) value else mapOf("*" to value)

    private fun badCategory() = error("invalidcategory", "The category name you entered is not valid.")

    private fun error(code: String, info: String, status: Int = 200) =
        Response.json(mapOf("error" to mapOf("code" to code, "info" to info)), status)

    private fun hex(s: String) = s.toByteArray().joinToString("") { "%02X".format(it) }

    private fun unhex(s: String) = String(s.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray())

    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * These are core MediaWiki API modules, all of which MediaWiki carries out. This stub
         * implements none of them and answers each with the badvalue error that MediaWiki gives
         * only for an action it does not have.
         */
        private val STANDARD_ACTIONS = setOf("help", "paraminfo", "edit", "compare", "expandtemplates", "purge",
            "login", "logout", "clientlogin", "createaccount", "feedrecentchanges", "feedcontributions", "watch",
            "rollback", "delete", "move", "protect", "upload", "emailuser", "tokens", "rsd")
        private val TYPES = listOf("page", "subcat", "file")
        private val LANGUAGES = mapOf("en" to ("inglés" to "English"), "fr" to ("francés" to "français"),
            "de" to ("alemán" to "Deutsch"), "it" to ("italiano" to "italiano"), "ja" to ("japonés" to "日本語"),
            "zh" to ("chino" to "中文"), "pt" to ("portugués" to "português"), "ko" to ("coreano" to "한국어"))
    }
}
