package net.priredex.www.priredex.features.wiki.data.repository

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import net.priredex.www.priredex.core.Section
import net.priredex.www.priredex.features.wiki.data.local.WikiPageDao
import net.priredex.www.priredex.features.wiki.data.local.WikiPageEntity
import net.priredex.www.priredex.features.wiki.data.remote.MediaWikiApiService
import net.priredex.www.priredex.features.wiki.domain.model.Resource
import net.priredex.www.priredex.features.wiki.domain.model.WikiPage
import net.priredex.www.priredex.features.wiki.domain.repository.WikiRepository

/**
 * Implementación [WikiRepository]. Estrategia: stale-while-revalidate.
 *
 * 1. Emite la versión cacheada (si existe) como [Resource.Loading].
 * 2. Hace una petición condicional a la API con el ETag guardado.
 *    - 304 → datos frescos, actualiza timestamp de caché.
 *    - 200 → corrige HTML con regex, parsea secciones, persiste, emite frescos.
 *    - Error de red → emite error con los datos cacheados (si los hay).
 */
class WikiRepositoryImpl(
    private val dao: WikiPageDao,
    private val api: MediaWikiApiService
) : WikiRepository {

    companion object {
        private const val MAX_CACHE_PAGES = 50

        /** Eliminar etiquetas HTML completas (`<tag>`) de los títulos de sección. */
        private val HTML_TAG_REGEX = Regex("""<(\w|/)+>""")

        /**
         * Regex para los divs de vídeo de YouTube de MediaWiki.
         * · Grupo 1 → id del vídeo.
         */
        private val YOUTUBE_REGEX = Regex(
            """<div class="youtube" data-youtubevid="([^"]+)" """ +
            """style="width:\d+px;height:\d+px;position:relative"></div>"""
        )
    }

    /**
     * Always emits Loading first, then exactly one Success or Error. With forceRefresh the request
     * goes without an ETag, so the server cannot answer 304.
     */
    override fun getPage(title: String, forceRefresh: Boolean): Flow<Resource<WikiPage>> = flow {
        val cached = dao.getPage(title)
        // A forced refresh shows no stored copy while it loads, so the fresh page is what appears.
        if (cached != null && !forceRefresh) {
            emit(Resource.Loading(cached.toDomain()))
        } else {
            emit(Resource.Loading())
        }

        // Con forceRefresh enviamos sin ETag para obtener contenido completo.
        val etag = if (!forceRefresh) cached?.etag else null

        try {
            val response = api.getWikiPage(title, etag)

            when {
                // A 304 only counts when a cached row exists; without one it falls through to the
                // error branch, since a 304 has no body to build a page from.
                response.code() == 304 && cached != null -> {
                    // Contenido sin cambios. Actualiza timestamp.
                    val refreshed = cached.copy(lastUpdated = System.currentTimeMillis())
                    dao.insertPage(refreshed)
                    // Emits the cached page, not the refreshed copy; both carry the same content
                    // and only lastUpdated differs.
                    emit(Resource.Success(cached.toDomain()))
                }

                response.isSuccessful && response.body() != null -> {
                    // The body is read again here; the condition above already checked it for
                    // null.
                    val page = requireNotNull(response.body()).wikidexpage
                    val newEtag = response.headers()["ETag"]

                    // Corregir HTML
                    val correctedHtml = processHtml(page.text)

                    // Parsear sumario
                    val sections = page.sections.mapNotNull { raw ->
                        val cleanLine = HTML_TAG_REGEX.replace(raw.line, "")
                        // Only TOC levels 1 to 3 are kept, shifted to depth 0 to 2; deeper
                        // headings are dropped from the summary.
                        when (raw.toclevel) {
                            1    -> Section(cleanLine, raw.anchor, Section.LEVEL1_TYPE)
                            2    -> Section(cleanLine, raw.anchor, Section.LEVEL2_TYPE)
                            3    -> Section(cleanLine, raw.anchor, Section.LEVEL3_TYPE)
                            else -> null
                        }
                    }

                    val categories = page.categories.map { it.category }

                    // Extraer tofragment de la primera redirección que lo tenga no vacío.
                    val redirectSection = page.redirects.firstOrNull { it.tofragment.isNotEmpty() }
                        ?.tofragment?.let {
                            // Anchor encoding in the MediaWiki style: spaces become underscores
                            // and percent-escapes use dots, so "Ataque rápido" becomes
                            // "Ataque_r.C3.A1pido". An empty string means no redirect fragment.
                            Uri.encode(it.replace(" ", "_")).replace("%", ".")
                        } ?: ""

                    // Stored under the requested title, so the next request for it (a redirect
                    // included) finds this copy and its ETag.
                    val entity = WikiPageEntity(
                        title          = title,
                        pageTitle      = page.title,
                        displayTitle   = page.displaytitle,
                        processedHtml  = correctedHtml,
                        sectionsJson   = sections.toJson(),
                        categoriesJson = categories.toJson(),
                        userCanEdit    = page.userCanEdit,
                        redirectSection = redirectSection,
                        etag           = newEtag,
                        lastUpdated    = System.currentTimeMillis()
                    )

                    // Política FIFO límite 50
                    pruneIfNeeded(title)
                    dao.insertPage(entity)

                    emit(Resource.Success(entity.toDomain()))
                }

                else -> {
                    // Covers non-2xx codes, a 2xx with an empty body, and a 304 with nothing
                    // cached. Cached data, if any, travels with the error.
                    emit(Resource.Error(
                        message      = "Error HTTP ${response.code()}",
                        cachedData   = cached?.toDomain()
                    ))
                }
            }

        } catch (e: Exception) {
            // Catches every exception from the request, parsing or database writes, and reports it
            // with the cached data.
            emit(Resource.Error(
                message      = e.message ?: "Error de red",
                cachedData   = cached?.toDomain()
            ))
        }
    }.flowOn(Dispatchers.IO)

    // ── Helpers privados ──────────────────────────────────────────────────────

    private fun processHtml(rawHtml: String): String {
        // Order matters: attribute removal runs before the tables are wrapped, and the YouTube
        // pass runs last because its pattern expects the double-quoted markup exactly as the
        // server sends it.
        var corrected = rawHtml
            // Quitar atributos srcset
            .replace(Regex("""\s*srcset="[^"]*""""), "")
            // Eliminar spans [editar]
            .replace(Regex("""<span class="mw-editsection">.*?</span></span>"""), "")
            // Eliminar atributo title de todos los enlaces
            .replace(Regex("""(<a\b[^>]*?)\s+title="[^"]*""""), "$1")
            // Quitar atributos decoding=async
            .replace(Regex("""\s*decoding="async""""), "")
            // Quitar atributos loading=lazy
            .replace(Regex("""\s*loading="lazy""""), "")
            .replace(Regex("""\n\s*\n"""), "\n")  // Líneas vacías consecutivas
            // Envolver las tablas en un div con scroll horizontal
            .replace("<table", "<div style='overflow-x:auto; overflow-y:hidden; text-align:center;'><table")
            .replace("</table>", "</table></div>")

        // Insertar el iframe de YouTube dentro de cada div de vídeo.
        corrected = YOUTUBE_REGEX.replace(corrected) { match ->
            "<div class='youtube' data-youtubevid='${match.groupValues[1]}' " +
                "style='width:300px;height:233px;position:relative'>" +
                "<iframe type='text/html' width='300px' height='233px' " +
                "src='//www.youtube.com/embed/${match.groupValues[1]}?iv_load_policy=3&amp;rel=0' " +
                "frameborder='0' allowfullscreen=''></iframe>" +
                "</div>"
        }

        // Trimming removes whitespace left around the document after the blank-line collapse.
        return corrected.trim()
    }

    /**
     * Runs before the insert: a title already cached is replaced in place and never evicts, so the
     * count stays at or below MAX_CACHE_PAGES. Only one page is evicted per call, so a table
     * already over the limit shrinks by at most one row each time.
     */
    private suspend fun pruneIfNeeded(incomingTitle: String) {
        // Si ya está en caché, no hay prune.
        if (dao.getPage(incomingTitle) != null) return
        if (dao.getCount() >= MAX_CACHE_PAGES) {
            dao.getOldestTitle()?.let { dao.deleteByTitle(it) }
        }
    }

    /**
     * A new Gson instance is created on every call.
     */
    private fun Any.toJson(): String = Gson().toJson(this)

    private fun WikiPageEntity.toDomain(): WikiPage {
        val gson = Gson()
        // fromJson can return null for an empty or "null" string, so the elvis falls back to an
        // empty list.
        val sections: List<Section> = gson.fromJson(
            sectionsJson,
            object : TypeToken<List<Section>>() {}.type
        ) ?: emptyList()
        val categories: List<String> = gson.fromJson(
            categoriesJson,
            object : TypeToken<List<String>>() {}.type
        ) ?: emptyList()
        return WikiPage(
            title           = pageTitle,
            displayTitle    = displayTitle,
            processedHtml   = processedHtml,
            sections        = sections,
            categories      = categories,
            userCanEdit     = userCanEdit,
            redirectSection = redirectSection,
            etag            = etag
        )
    }
}
