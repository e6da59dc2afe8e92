// Stand-in wiki's data set, used by the tests and the start command: reads the pages, files,
// images and assets under stubs/server/data and renders a page at request time (links, headings
// with anchors and edit links, sections, plain text for search).
// data/pages/*.txt hold one page each: "key: value" header lines (title; categories and langlinks,
// ';'-separated, langlinks as lang:Title; image; redirect; displaytitle; protected: yes), a "---"
// line, the body in HTML with [[Title|label]] links, and optionally a "--- wikitext ---" line
// followed by the page's wikitext. data/files.txt lists the files (name | categories |
// description) whose images are data/images/<name>; data/assets holds the asset bundle.
package stubs

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.Normalizer
import org.jsoup.Jsoup

class Page(val id: Int, val title: String, val fields: Map<String, String>, val source: String, ownWikitext: String?) {
    val ns = WikiData.namespaceOf(title)
    val name = if (ns == 0) title else title.substringAfter(':')
    val categories = list("categories")
    val langlinks = list("langlinks").map { it.substringBefore(':') to it.substringAfter(':') }
    val redirect = fields["redirect"]
    val image = fields["image"]
    val protected = fields["protected"] == "yes"
    val sortKey = name.uppercase()
    val wikitext = ownWikitext ?: redirect?.let { "#REDIRECCIÓN [[$it]]" } ?: source

    private fun list(key: String) = fields[key].orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
}

class Rendered(val html: String, val sections: List<Map<String, Any>>, val text: String)

class WikiData(val pages: List<Page>, val assets: List<Pair<String, String>>, private val imageDir: File) {
    private val byTitle = pages.associateBy { it.title }

    fun get(title: String): Page? = byTitle[normalize(title)]

    /** The page for [title], following one redirect when asked, and the redirects followed. */
    fun resolve(title: String, follow: Boolean): Pair<Page?, List<Map<String, String>>> {
        val page = get(title) ?: return null to emptyList()
        val target = page.redirect?.takeIf { follow } ?: return page to emptyList()
        val to = normalize(target.substringBefore('#'))
        val hop = mutableMapOf("from" to page.title, "to" to to)
        if ('#' in target) hop["tofragment"] = target.substringAfter('#')
        return get(to) to listOf(hop)
    }

    fun imageBytes(name: String): ByteArray? {
        val file = File(imageDir, name.replace(' ', '_').replace(THUMB_PREFIX, ""))
        return if ('/' in name || name.startsWith(".") || !file.isFile) null else file.readBytes()
    }

    fun imageSize(name: String): Pair<Int, Int>? = imageBytes(name)?.let {
        val buf = java.nio.ByteBuffer.wrap(it)
        buf.getInt(16) to buf.getInt(20)
    }

    /** Upload URL of a file, on the image host of the wiki [host]; hashed folders as MediaWiki's. */
    fun imageUrl(host: String, name: String): String {
        val file = name.replace(' ', '_')
        val hash = MessageDigest.getInstance("MD5").digest(file.toByteArray()).joinToString("") { "%02x".format(it) }
        val base = if (host == "www.fanwiki.example") "https://images.fanwiki-cdn.example/mwuploads/fanwiki"
        else "https://images.media-cdn.example/mwuploads/site"
        return "$base/${hash[0]}/${hash.take(2)}/${encode(file)}"
    }

    /** Titles linked from [page]'s source. */
    fun links(page: Page): List<String> = LINK.findAll(page.source)
        .map { normalize(it.groupValues[1].removePrefix(":").substringBefore('#')) }.distinct().toList()

    fun render(page: Page, host: String): Rendered {
        val linked = LINK.replace(page.source) { m -> link(m.groupValues[1], m.groupValues[2], host) }
        val body = Jsoup.parseBodyFragment(linked).apply { outputSettings().prettyPrint(false) }.body()
        val text = body.text()
        val sections = mutableListOf<Map<String, Any>>()
        val levels = ArrayList<Int>()
        val counters = ArrayList<Int>()
        val seen = mutableSetOf<String>()
        body.select("h2, h3, h4, h5, h6").forEachIndexed { i, h ->
            val level = h.tagName()[1].digitToInt()
            while (levels.isNotEmpty() && levels.last() > level) { levels.removeLast(); counters.removeLast() }
            if (levels.lastOrNull() == level) counters[counters.size - 1]++ else { levels.add(level); counters.add(1) }
            val line = h.html()
            var anchor = h.text().trim().replace(' ', '_')
            // A repeated heading's anchor gets the heading's position among all headings as its
            // suffix, so the fifth heading becomes "_5". MediaWiki instead numbers repeats of the
            // same text as "_2", "_3" and so on.
            if (!seen.add(anchor)) anchor += "_" + (i + 1)
            h.empty()
            if (legacyAnchor(anchor) != anchor) h.appendElement("span").attr("id", legacyAnchor(anchor))
            h.appendElement("span").addClass("mw-headline").attr("id", anchor).html(line)
            if (!page.protected) h.appendElement("span").addClass("mw-editsection").appendElement("a")
                .attr("href", "/index.php?title=${encode(page.title)}&action=edit&section=${i + 1}")
                .attr("title", "Editar sección: ${h.text()}").text("editar")
            sections.add(linkedMapOf("toclevel" to levels.size, "level" to "$level", "line" to line,
                "number" to counters.joinToString("."), "index" to "${i + 1}",
                "fromtitle" to page.title.replace(' ', '_'), "anchor" to anchor, "linkAnchor" to anchor))
        }
        return Rendered(body.html(), sections, text)
    }

    private fun link(target: String, label: String, host: String): String {
        val title = normalize(target.removePrefix(":").substringBefore('#'))
        val fragment = target.substringAfter('#', "").let { if (it.isEmpty()) "" else "#" + it.replace(' ', '_') }
        val text = label.ifEmpty { target.removePrefix(":") }
        if (!target.startsWith(":") && namespaceOf(title) == 6) {
            val file = title.substringAfter(':')
            val (w, h) = imageSize(file) ?: (0 to 0)
            return "<a href=\"/wiki/${encode(title)}\" class=\"image\"><img alt=\"${escape(label.ifEmpty { file })}\" " +
                "src=\"${imageUrl(host, file)}\" width=\"$w\" height=\"$h\"></a>"
        }
        return if (get(title) == null) "<a href=\"/index.php?title=${encode(title)}&amp;action=edit&amp;redlink=1\" " +
            "class=\"new\" title=\"${escape(title)} (la página no existe)\">$text</a>"
        else "<a href=\"/wiki/${encode(title)}$fragment\" title=\"${escape(title)}\">$text</a>"
    }

    /** Wikitext of section [section] (0 = the lead), headings in wikitext or HTML form; null if absent. */
    fun wikitextSection(text: String, section: Int): String? {
        val lines = text.lines()
        val heads = lines.indices.mapNotNull { i ->
            HEADING.find(lines[i])?.let { m -> i to (m.groupValues[1].length.takeIf { it > 0 } ?: m.groupValues[2].toInt()) }
        }
        if (section == 0) return lines.take(heads.firstOrNull()?.first ?: lines.size).joinToString("\n")
        val (start, level) = heads.getOrNull(section - 1) ?: return null
        val end = heads.drop(section).firstOrNull { it.second <= level }?.first ?: lines.size
        return lines.subList(start, end).joinToString("\n")
    }

    companion object {
        private val LINK = Regex("""\[\[([^\]|]+)(?:\|([^\]]*))?]]""")
        private val HEADING = Regex("""^\s*(?:(={2,6})\s*.+?\s*\1|<h([2-6])>.*</h\2>)\s*$""")
        private val THUMB_PREFIX = Regex("""^\d+px-""")
        private val NAMESPACES = mapOf("categoría" to "Categoría", "category" to "Categoría",
            "archivo" to "Archivo", "file" to "Archivo", "imagen" to "Archivo", "image" to "Archivo")
        private val NS_NUMBERS = mapOf("Categoría" to 14, "Archivo" to 6)
        val ASSET_FILES = listOf("common.css", "day.css", "night.css", "scripts.js")

        fun load(dir: File): WikiData {
            val raw = mutableListOf<Triple<Map<String, String>, String, String?>>()
            dir.resolve("pages").listFiles { f -> f.name.endsWith(".txt") }!!.sorted().forEach { f ->
                val text = f.readText()
                val fields = text.substringBefore("\n---\n").lines().filter { ':' in it }
                    .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
                val rest = text.substringAfter("\n---\n", "")
                val body = rest.substringBefore("--- wikitext ---").trim().ifEmpty {
                    fields["redirect"]?.let { "<div class=\"redirectMsg\"><p>Redirigir a:</p><ul class=\"redirectText\"><li>[[$it]]</li></ul></div>" }.orEmpty()
                }
                raw.add(Triple(fields, body, rest.substringAfter("--- wikitext ---\n", "").trimEnd().ifEmpty { null }))
            }
            dir.resolve("files.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                val (name, cats, description) = line.split('|').map { it.trim() }
                val fields = mapOf("title" to "Archivo:$name", "categories" to cats, "image" to name)
                raw.add(Triple(fields, "<div class=\"fullImageLink\">[[Archivo:$name]]</div>\n<p>$description</p>", null))
            }
            val pages = raw.sortedBy { normalize(it.first.getValue("title")) }.mapIndexed { i, (fields, body, wikitext) ->
                Page(i + 1, normalize(fields.getValue("title")), fields, body, wikitext)
            }
            return WikiData(pages, ASSET_FILES.map { it to dir.resolve("assets/$it").readText() }, dir.resolve("images"))
        }

        /**
         * Only the Spanish and English names of the category and file namespaces, plus "Imagen"
         * and "Image", are recognised. MediaWiki knows every namespace and its aliases, so here a
         * prefix such as "Plantilla:" stays part of a main-namespace title.
         */
        fun normalize(title: String): String {
            val t = title.replace('_', ' ').trim().removePrefix(":").replace(Regex(" +"), " ")
            val prefix = NAMESPACES[t.substringBefore(':', "").trim().lowercase()]
            return if (prefix != null) prefix + ":" + capitalize(t.substringAfter(':').trim()) else capitalize(t)
        }

        private fun capitalize(s: String) = s.replaceFirstChar { it.uppercase() }

        /**
         * Any title outside Categoría and Archivo counts as namespace 0. MediaWiki would give the
         * prefix its own number, for example 10 for a template.
         */
        fun namespaceOf(title: String): Int = NS_NUMBERS[title.substringBefore(':', "")] ?: 0

        /** Title as a URL path: underscores, percent-encoded, ':' and '/' kept. */
        fun encode(title: String): String = URLEncoder.encode(title.replace(' ', '_'), "UTF-8")
            .replace("+", "%20").replace("%3A", ":").replace("%2F", "/")

        /** The dotted anchor form older links use, e.g. "Caracter.C3.ADsticas". */
        fun legacyAnchor(anchor: String): String = anchor.toByteArray().joinToString("") { b ->
            val c = (b.toInt() and 0xff).toChar()
            if (c.isLetterOrDigit() && c.code < 128 || c in "_-.!~*'()") "$c" else ".%02X".format(b.toInt() and 0xff)
        }

        fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /** Lower case without accents, one character for each character, for matching. */
        fun fold(s: String): String = s.map { c ->
            Normalizer.normalize(c.toString(), Normalizer.Form.NFD).firstOrNull()?.lowercaseChar() ?: c
        }.joinToString("")
    }
}
