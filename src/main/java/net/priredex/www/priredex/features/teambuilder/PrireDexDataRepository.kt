package net.priredex.www.priredex.features.teambuilder

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.ai.AIConfig
import net.priredex.www.priredex.features.teambuilder.data.CachedAbility
import net.priredex.www.priredex.features.teambuilder.data.CachedMove
import net.priredex.www.priredex.features.teambuilder.data.Type
import okhttp3.OkHttpClient

/**
 * Repositorio de datos de PrireDex con soporte de cache local.
 */
object PrireDexDataRepository {

    // ========== CACHE KEYS ==========
    private const val PREF_NAME = "priredex_data_cache"
    private const val KEY_LAST_UPDATE = "last_update"
    private const val KEY_CACHE_VERSION = "cache_version"

    // ========== API CONFIG ==========
    private const val BASE_URL = "https://www.priredex.net/api.php"
    // User-Agent que identifica a la app ante el servidor.
    private const val USER_AGENT =
        "PrireDexNet/5.0 (Android; net.priredex.www.priredex; +https://priredex.net)"

    // Límite de concurrencia: máximo 2 peticiones al servidor al mismo tiempo.
    private val semaphore = Semaphore(2)

    // ========== REINTENTOS Y ESPERA ==========
    private const val MAX_RETRIES = 3
    private const val EXPONENTIAL_BACKOFF_BASE_MS = 2_000L

    /** Pausa tras obtener el permiso y antes de empezar los intentos (200 ms), mitiga el rate-limit. */
    private const val BETWEEN_REQUESTS_DELAY_MS = 200L

    /** Espera fallback si el servidor devuelve 429 sin cabecera Retry-After (15 s). */
    private const val RATE_LIMIT_DEFAULT_WAIT_MS = 15_000L

    private var appContext: Context? = null

    // ========== CACHE DE DATOS ==========
    // Written by the background load and read on the main thread.
    @Volatile private var moves: List<CachedMove>? = null
    @Volatile private var abilities: List<CachedAbility>? = null

    /**
     * Both lists must be present. A half-loaded state counts as not loaded.
     */
    val isLoaded: Boolean get() = moves != null && abilities != null

    /**
     * SupervisorJob keeps a failed load from cancelling the scope, so later launches still run.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /** Estado de carga: flujo observable desde cualquier scope (Activity, Fragment, Servicio).
     *  Mutable internamente; exposición a terceros como StateFlow inmutable. */
    private val _loadingState = kotlinx.coroutines.flow.MutableStateFlow(LoadingState())
    val loadingState: StateFlow<LoadingState> = _loadingState.asStateFlow()

    /** Solo ejecuta una descarga a la vez aunque se llame muchas veces */
    private val loading = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Guarda el contexto de la aplicación. */
    fun init(context: android.content.Context) {
        // Only the application context is kept, so this singleton does not hold on to an Activity.
        appContext = context.applicationContext

        // Limpiar caches de traduccion
        appContext!!.getSharedPreferences("move_translation_cache", android.content.Context.MODE_PRIVATE)
            .edit().clear().apply()
        appContext!!.getSharedPreferences("move_cache", android.content.Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    // ========== FUNCIONES PÚBLICAS ==========
    fun getTypes(): List<String> = Type.values().map { it.spanish }.sorted()

    fun getAbilities(): List<String> = abilities?.map { it.nameEs }?.sorted() ?: emptyList()

    fun getAllMoves(): List<String> = moves?.map { it.nameEs }?.distinct()?.sorted() ?: emptyList()

    fun getMoveType(moveName: String, regionId: Int = 0): String? = findMove(moveName, regionId)?.type

    fun getMoveCategory(moveName: String, regionId: Int = 0): String? = findMove(moveName, regionId)?.category

    private fun findMove(name: String, regionId: Int): CachedMove? {
        val m = moves ?: return null
        // For the haRadio region the Latin American name is tried first, then the Spanish name,
        // then the English one. Other regions try the Spanish name first. Every comparison ignores
        // case.
        return if (regionId == R.id.haRadio) {
            m.firstOrNull { it.nameLatam.equals(name, ignoreCase = true) }
                ?: m.firstOrNull { it.nameEs.equals(name, ignoreCase = true) }
                ?: m.firstOrNull { it.nameEn.equals(name, ignoreCase = true) }
        } else {
            m.firstOrNull { it.nameEs.equals(name, ignoreCase = true) }
                ?: m.firstOrNull { it.nameLatam.equals(name, ignoreCase = true) }
                ?: m.firstOrNull { it.nameEn.equals(name, ignoreCase = true) }
        }
    }

    /** Convierte un nombre de movimiento de inglés a español usando el cache de la API.
     *  Si no encuentra traducción, devuelve el nombre original. */
    fun translateEnToEs(enName: String): String {
        if (enName.isBlank()) return enName
        val m = moves ?: return enName
        val cachedMove = m.firstOrNull { cm -> cm.matchesName(enName) }
        return cachedMove?.nameEs ?: enName
    }

    fun toDisplayName(enName: String, esName: String, regionId: Int): String {
        if (regionId == R.id.esRadio) return esName
        val m = moves ?: return esName
        // The match is on the English name, ignoring case. Only haRadio uses the Latin American
        // name, falling back to esName when that name is empty or no move matches.
        val cachedMove = m.firstOrNull { cm -> cm.nameEn.equals(enName, ignoreCase = true) }
        if (regionId == R.id.haRadio) {
            return cachedMove?.nameLatam?.takeIf { it.isNotEmpty() } ?: esName
        }
        return esName
    }

    /** Lista completa de movimientos cacheados. */
    fun getMoveSnapshot(): List<CachedMove> = moves ?: emptyList()

    /** Lista completa de habilidades cacheadas. */
    fun getAbilitySnapshot(): List<CachedAbility> = abilities ?: emptyList()

    /** Mapa nombreEspanolLatino → nombreEspanolEst para movimientos. */
    fun getMoveLatamAliases(): Map<String, String> =
        moves?.filter { it.nameLatam != it.nameEs }?.associate { m -> m.nameLatam to m.nameEs } ?: emptyMap()

    /** Mapa nombreEspanolLatino → nombreEspanolEst para habilidades. */
    fun getAbilityLatamAliases(): Map<String, String> =
        abilities?.filter { it.nameLatam != it.nameEs }?.associate { a -> a.nameLatam to a.nameEs } ?: emptyMap()

    /** Mapa nombreEnglish → nombreEspanolEst para movimientos (no identicos). */
    fun getMoveEnglishAliases(): Map<String, String> =
        moves?.filter { it.nameEn.isNotEmpty() && !it.nameEn.equals(it.nameEs, ignoreCase = true) }
            ?.associate { m -> m.nameEn to m.nameEs } ?: emptyMap()

    /** Mapa nombreEnglish → nombreEspanolEst para habilidades (no identicos). */
    fun getAbilityEnglishAliases(): Map<String, String> =
        abilities?.filter { it.nameEn.isNotEmpty() && !it.nameEn.equals(it.nameEs, ignoreCase = true) }
            ?.associate { a -> a.nameEn to a.nameEs } ?: emptyMap()

    /** Nombres de cada página de lista ya descargada, por título de página. */
    private val listPageNames = java.util.concurrent.ConcurrentHashMap<String, List<String>>()

    /**
     * Nombres de la página de lista [listPage] (p. ej. "Lista de objetos") parecidos a [query], sin
     * distinguir mayúsculas ni tildes: primero los que empiezan por lo escrito, luego los que lo
     * contienen, como mucho 10. Solo cuentan los que empiezan por [prefix], que [query] ya lleva
     * delante. Los nombres son los títulos de los enlaces de las tablas de la página, es decir,
     * títulos exactos de páginas del wiki. La primera vez descarga la página y bloquea el hilo:
     * se llama desde el hilo del filtro de autocompletado.
     */
    fun findSimilarNames(query: String, prefix: String, listPage: String): List<String> {
        val names = listPageNames.getOrPut(listPage) {
            val url = buildApiUrl("action=parse&page=${java.net.URLEncoder.encode(listPage, "UTF-8")}&prop=text")
            val html = kotlinx.coroutines.runBlocking { safeApiRequest(url) }.optJSONObject("parse")?.optString("text", "").orEmpty()
            org.jsoup.Jsoup.parse(html).select("table td a[title]").map { it.attr("title") }.distinct()
        }
        val p = prefix.normalize()
        val typed = query.normalize().removePrefix(p)
        return names.map { it to it.normalize() }
            .filter { (_, n) -> n.startsWith(p) && n.removePrefix(p).contains(typed) }
            .sortedBy { (_, n) -> !n.removePrefix(p).startsWith(typed) }
            .map { it.first }
            .take(10)
    }

    fun needsUpdate(): Boolean {
        // Without a context the freshness of the cache cannot be checked, so an update is assumed.
        val ctx = appContext ?: return true
        val prefs = ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_UPDATE, 0L)
        // The interval in days is converted to milliseconds. For example, 7 days is 7 × 86,400,000
        // = 604,800,000 ms. With no stored timestamp, last is 0, so an update is always needed.
        return System.currentTimeMillis() - last > AIConfig.moveCacheIntervalDays * 24L * 60 * 60 * 1000
    }

    fun getLastUpdate(): Long {
        val ctx = appContext ?: return 0L
        return ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
            .getLong(KEY_LAST_UPDATE, 0L)
    }

    fun clearCache() {
        moves = null
        abilities = null
        appContext?.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        // Clearing the flag lets loadAllData run again after the cache has been wiped.
        loading.set(false) // permitir que loadAllData() vuelva a ejecutarse
        _loadingState.value = LoadingState(currentTask = "Cache borrado", progress = 0f)
    }

    /** Carga todos los datos. Segura de llamar múltiples veces — solo ejecuta una descarga a la vez. */
    fun loadAllData() {
        if (isLoaded) {
            _loadingState.update { it.copy(currentTask = "Datos disponibles", progress = 1.0f, isFinished = true, isError = false) }
            return
        }
        // compareAndSet lets only one caller start the download. Concurrent callers return at once
        // and can observe progress through loadingState.
        if (!loading.compareAndSet(false, true)) return // ya hay una carga en curso
        _loadingState.value = LoadingState(currentTask = "Iniciando carga...", progress = 0f)
        repositoryScope.launch {
            try {
                // Intentar cache primero
                val ctx = appContext
                if (ctx != null) {
                    // Cached lists are published even when they are stale. The UI keeps usable
                    // data while a fresh download runs, and isLoaded becomes true as soon as both
                    // lists are set.
                    val (cMoves, cAbs) = loadFromCache(ctx)
                    if (cMoves != null && cAbs != null) {
                        moves = cMoves; abilities = cAbs
                        // If the cache is fresh, the flag must be cleared before returning.
                        // Otherwise no later loadAllData call could ever start.
                        if (!needsUpdate()) {
                            loading.set(false)
                            _loadingState.update { it.copy(currentTask = "Datos cargados desde cache", progress = 1.0f, isFinished = true, isError = false) }
                            return@launch
                        }
                    }
                }

                // Descargar movimientos
                _loadingState.update { it.copy(currentTask = "Descargando movimientos...", progress = 0.10f) }
                val movesTitle = "Lista de movimientos por generación"
                // The page title is URL-encoded so that spaces and accented characters survive in
                // the query string.
                val movesUrl = buildApiUrl("action=parse&page=${java.net.URLEncoder.encode(movesTitle, "UTF-8")}&prop=text")
                val movesRoot = safeApiRequest(movesUrl)
                val movesHtml = movesRoot.optJSONObject("parse")?.optString("text", "").orEmpty()
                _loadingState.update { it.copy(progress = 0.55f) }
                if (movesHtml.isEmpty()) {
                    val apiErr = movesRoot.optJSONObject("error")?.optString("info", "").orEmpty()
                    throw Exception("HTML de movimientos vacío. Error API: ${apiErr.ifEmpty { "ninguno" }}")
                }
                val newMoves = parseMoves(movesHtml)
                // When nothing parses, the error includes the table count and the classes and row
                // counts of up to three tables, to show how the page layout differs from what the
                // parser expects.
                if (newMoves.isEmpty()) {
                    val doc = org.jsoup.Jsoup.parse(movesHtml)
                    val all = doc.select("table")
                    val cls = all.take(3).joinToString { "\"${it.className()}\"(${it.select("tr").size}rows)" }
                    throw Exception("HTML (${movesHtml.length} chars), ${all.size} tablas pero 0 movimientos. Clases: $cls")
                }

                // Descargar habilidades
                _loadingState.update { it.copy(currentTask = "Descargando habilidades...", progress = 0.60f) }
                val absTitle = "Lista de habilidades"
                val absUrl = buildApiUrl("action=parse&page=${java.net.URLEncoder.encode(absTitle, "UTF-8")}&prop=text")
                val absRoot = safeApiRequest(absUrl)
                val absHtml = absRoot.optJSONObject("parse")?.optString("text", "").orEmpty()
                _loadingState.update { it.copy(progress = 0.88f) }
                if (absHtml.isEmpty()) {
                    val apiErr = absRoot.optJSONObject("error")?.optString("info", "").orEmpty()
                    throw Exception("HTML de habilidades vacío. Error API: ${apiErr.ifEmpty { "ninguno" }}")
                }
                val newAbilities = parseAbilities(absHtml)
                if (newAbilities.isEmpty()) {
                    val doc = org.jsoup.Jsoup.parse(absHtml)
                    throw Exception(
                        "HTML habilidades recibido (${absHtml.length} chars) sin resultados. " +
                        "Tablas totales=${doc.select("table").size}"
                    )
                }

                // Guardar
                _loadingState.update { it.copy(currentTask = "Guardando datos...", progress = 0.92f) }
                // Both lists are assigned only after both pages parsed with results. A failure at
                // any earlier step leaves the previously published lists untouched.
                moves = newMoves; abilities = newAbilities
                if (ctx != null) saveToCache(ctx, newMoves, newAbilities)

                // Marcar la carga como completada y limpiar el indicador de reintento.
                loading.set(false)
                _loadingState.update { it.copy(currentTask = "¡Carga completada!", progress = 1.0f, isFinished = true, isError = false, isRateLimited = false) }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Relanzar la cancelacion para respetar el contrato de corrutinas
                loading.set(false)
                // Cancellation is rethrown after the flag is cleared, so a cancelled load does not
                // block future loads.
                throw e
            } catch (e: Exception) {
                // Every failure path clears the flag, so a retry can call loadAllData again.
                loading.set(false)
                _loadingState.update { it.copy(currentTask = "Error en la carga", isFinished = true, isError = true, errorMessage = e.message ?: "Error desconocido", isRateLimited = false) }
            }
        }
    }

    /** Descarta los datos cargados y resetea el estado para permitir una nueva carga. */
    fun resetForRetry() {
        moves = null
        abilities = null
        loading.set(false)
        _loadingState.value = LoadingState(currentTask = "Iniciando carga...", progress = 0f)
    }

    // ========== CACHE ==========
    private fun loadFromCache(ctx: android.content.Context): Pair<List<CachedMove>?, List<CachedAbility>?> {
        val prefs = ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        // The stored version must equal max(3, moveCacheVersion). Any mismatch, including a
        // missing value (0), discards both cached lists and forces a download.
        val expectedVersion = maxOf(3, AIConfig.moveCacheVersion)
        if (prefs.getInt(KEY_CACHE_VERSION, 0) != expectedVersion) return Pair(null, null)
        val movesJson = prefs.getString("cached_moves", null)
        val absJson = prefs.getString("cached_abilities", null)
        return try {
            Pair(
                movesJson?.let {
                    val type = object : TypeToken<List<CachedMove>>() {}.type
                    gson.fromJson(it, type)
                },
                absJson?.let {
                    val type = object : TypeToken<List<CachedAbility>>() {}.type
                    gson.fromJson(it, type)
                }
            )
        } catch (e: Exception) { Pair(null, null) }
    }

    private fun saveToCache(ctx: android.content.Context, moves: List<CachedMove>, abilities: List<CachedAbility>) {
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).edit()
            .putString("cached_moves", gson.toJson(moves))
            .putString("cached_abilities", gson.toJson(abilities))
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .putInt(KEY_CACHE_VERSION, maxOf(3, AIConfig.moveCacheVersion))
            .apply()
    }

    // ========== PARSEO ==========
    private val AMBIGUOUS_MOVE_NAMES: Set<String> = setOf("tornado", "remolino", "torbellino")

    internal fun parseMoves(html: String): List<CachedMove> {
        if (html.isEmpty()) return emptyList()
        val doc = org.jsoup.Jsoup.parse(html)
        val result = mutableListOf<CachedMove>()
        val seen = mutableSetOf<String>()
        for (table in doc.select("table")) {
            for (row in table.select("tr")) {
                val cells = row.select("td")
                // Rows with fewer than five td cells, such as header rows made of th cells, are
                // skipped.
                if (cells.size < 5) continue
                val nameEs  = cells[0].select("a").firstOrNull()?.text()?.trim() ?: cells[0].text().trim()
                val nameLatam = cells[1].select("a").firstOrNull()?.text()?.trim() ?: cells[1].text().trim()
                val type     = extractTypeFromCell(cells[2])
                val category = extractCategoryFromCell(cells[3])
                // Columna del nombre en ingles: indice 5 si la fila tiene 6 o mas celdas, si no indice 4.
                val enColIdx = if (cells.size >= 6) 5 else 4
                // The value read from this column is stored as the English name. Rows where it is
                // empty or "—" are dropped below.
                val nameEn = cells[enColIdx].select("a").firstOrNull()?.text()?.trim() ?: cells[enColIdx].text().trim()
                // Si la segunda columna esta vacia se usa el nombre de la primera.
                var effectiveLatam = nameLatam.ifEmpty { nameEs }
                if (type.isNotEmpty()) {
                    val suffix = " (${type.lowercase()})"
                    var effectiveEs = nameEs
                    // Names in AMBIGUOUS_MOVE_NAMES get the lowercased type appended. For example,
                    // "Tornado" with type "Dragón" becomes "Tornado (dragón)", so moves that share
                    // a name survive deduplication as separate entries.
                    if (nameEs.lowercase() in AMBIGUOUS_MOVE_NAMES) {
                        effectiveEs = nameEs + suffix
                    }
                    if (effectiveLatam.lowercase() in AMBIGUOUS_MOVE_NAMES) {
                        effectiveLatam = effectiveLatam + suffix
                    }
                    if (effectiveEs.isNotEmpty() && nameEs != "—" && nameEn.isNotEmpty() && nameEn != "—") {
                        val nameEsLower = effectiveEs.lowercase()
                        // Deduplication uses the lowercased, possibly suffixed, first-column name.
                        // The first occurrence across all tables wins.
                        if (seen.add(nameEsLower))
                            result.add(CachedMove(effectiveEs, effectiveLatam, nameEn, type, category))
                    }
                } else {
                    if (nameEs.isEmpty() || nameEs == "—" || nameEn.isEmpty() || nameEn == "—") continue
                    val nameEsLower = nameEs.lowercase()
                    // Without a type no suffix is added, so rows deduplicate on the plain
                    // lowercased first-column name.
                    if (!seen.add(nameEsLower)) continue
                    result.add(CachedMove(nameEs, effectiveLatam, nameEn, type, category))
                }
            }
        }
        return result
    }

    /** Extrae el nombre del tipo desde una celda HTML: busca imagen con alt, link o texto plano. */
    private fun extractTypeFromCell(cell: org.jsoup.nodes.Element): String {
        // An img alt is preferred because icon-only cells have no visible text. A blank alt falls
        // through to the link text and then to the plain cell text.
        cell.select("img").firstOrNull()?.attr("alt")?.trim()?.let { if (it.isNotEmpty()) return it }
        cell.select("a").firstOrNull()?.text()?.trim()?.let { if (it.isNotEmpty()) return it }
        return cell.text().trim()
    }

    /** Extrae el nombre de la categoria desde una celda HTML: busca imagen con alt, link o texto plano. */
    private fun extractCategoryFromCell(cell: org.jsoup.nodes.Element): String {
        cell.select("img").firstOrNull()?.attr("alt")?.trim()?.let { if (it.isNotEmpty()) return it }
        cell.select("a").firstOrNull()?.text()?.trim()?.let { if (it.isNotEmpty()) return it }
        return cell.text().trim()
    }

    internal fun parseAbilities(html: String): List<CachedAbility> {
        if (html.isEmpty()) return emptyList()
        val doc = org.jsoup.Jsoup.parse(html)
        // Only the first table with at least one row of four or more cells is parsed. Rows in any
        // later table are ignored.
        val table = doc.select("table").firstOrNull { it.select("tr").any { r -> r.select("td").size >= 4 } } ?: return emptyList()
        val result = mutableListOf<CachedAbility>()
        // Nombres ya vistos (en minusculas) para deduplicar.
        val seen = mutableSetOf<String>()
        for (row in table.select("tr")) {
            val cells = row.select("td")
            if (cells.size >= 4) {
                // Column 0 is not read. Names come from columns 1 and 2, and the English name comes
                // from column 3.
                val nameEs = cells[1].select("a").firstOrNull()?.text()?.trim() ?: cells[1].text().trim()
                val nameLatam = cells[2].select("a").firstOrNull()?.text()?.trim() ?: cells[2].text().trim()
                val nameEn = cells[3].select("a").firstOrNull()?.text()?.trim() ?: cells[3].text().trim()
                if (nameEs.isEmpty() || nameEs == "—") continue
                // deduplicar por el nombre de la segunda columna
                val nameEsLower = nameEs.lowercase()
                // The first row for each lowercased name wins, and later duplicates are skipped.
                if (!seen.add(nameEsLower)) continue
                val effectiveLatam = nameLatam.ifEmpty { nameEs }
                result.add(CachedAbility(nameEs, effectiveLatam, nameEn))
            }
        }
        return result
    }

    // ========== HTTP ==========
    internal fun buildApiUrl(queryParams: String) = "$BASE_URL?$queryParams&format=json&formatversion=2&utf8=1"

    /**
     * Hace una llamada segura a la API con semaphore, reintentos y backoff exponencial.
     * - Límite de concurrencia: máximo 2 peticiones simultáneas.
     * - Reintentos: hasta 3 intentos, con retroceso exponencial entre fallos (2 s, 4 s).
     * - Espera tras 429: lee cabecera Retry-After o espera 15 s y marca el estado como reintentando.
     */
    internal suspend fun safeApiRequest(url: String): org.json.JSONObject {
        // The permit is held across the initial pause, every attempt, every backoff and any 429
        // wait. A long rate-limit wait therefore keeps one of the two slots busy the whole time.
        semaphore.withPermit {
            kotlinx.coroutines.delay(BETWEEN_REQUESTS_DELAY_MS)
            var lastException: Exception? = null
            for (attempt in 0 until MAX_RETRIES) {
                try {
                    val req = okhttp3.Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
                    val response = client.newCall(req).execute()
                    val code = response.code
                    val retryAfter = response.header("Retry-After")
                    // The status code and Retry-After header are read before this line because
                    // `use` closes the response once the body has been read. A missing body
                    // becomes "{}", which later parses as an empty JSON object.
                    val raw = response.use { it.body?.string() } ?: "{}"

                    when {
                        code == 429 -> {
                            // Retry-After is read as a number of seconds, so "30" gives 30000 ms.
                            // An HTTP-date value or a non-numeric value fails toLongOrNull and
                            // falls back to the 15 s default.
                            val waitMs = retryAfter?.toLongOrNull()?.times(1000) ?: RATE_LIMIT_DEFAULT_WAIT_MS
                            lastException = java.io.IOException("HTTP 429 – esperando ${waitMs / 1000} s")
                            _loadingState.update { it.copy(isRateLimited = true) }
                            kotlinx.coroutines.delay(waitMs)
                            _loadingState.update { it.copy(isRateLimited = false) }
                            // A 429 uses up one of the MAX_RETRIES attempts, but `continue` skips
                            // the exponential backoff below, so only the Retry-After wait applies.
                            continue
                        }
                        // Only the first 120 characters of the body go into the message, which
                        // keeps the error shown in LoadingState short.
                        code !in 200..299 -> throw java.io.IOException("HTTP $code: ${raw.take(120)}")
                        // Bodies that do not start with "{" (for example an HTML error page) are
                        // rejected here instead of letting JSONObject throw a less readable parse
                        // error.
                        !raw.trimStart().startsWith("{") -> throw java.io.IOException("Respuesta no es JSON: ${raw.take(120)}")
                        else -> return org.json.JSONObject(raw)
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e  // no tragarse cancelaciones de corutinas
                } catch (e: Exception) {
                    lastException = e
                }
                if (attempt < MAX_RETRIES - 1) {
                    // Attempt 0 waits 2000 ms and attempt 1 waits 4000 ms. The guard above skips
                    // the wait after the last attempt, so the final failure is thrown straight
                    // away.
                    val backoff = EXPONENTIAL_BACKOFF_BASE_MS * (1L shl attempt)
                    kotlinx.coroutines.delay(backoff)
                }
            }
            // This is reached only when every attempt failed or got a 429. The cause is the last
            // exception recorded, including the synthetic 429 IOException.
            throw java.io.IOException("Falló tras $MAX_RETRIES intentos", lastException)
        }
    }
}
