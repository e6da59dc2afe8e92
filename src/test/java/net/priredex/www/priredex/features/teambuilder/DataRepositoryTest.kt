/*
 * Checks PrireDexDataRepository's two HTML table parsers on inline markup, then its cache rules on
 * a full load. The parser cases cover short rows, repeated names, cells that hold links or images,
 * and a placeholder English name. The cache test tells a download from a cache read by the
 * loadingState message after each load. Between loads it edits the "priredex_data_cache"
 * preferences to force a new download.
 */
package net.priredex.www.priredex.features.teambuilder

import android.content.Context
import net.priredex.www.priredex.features.teambuilder.data.CachedAbility
import net.priredex.www.priredex.features.teambuilder.data.CachedMove
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the move and ability lists are read from the wiki's tables and kept in the cache. */
@RunWith(RobolectricTestRunner::class)
class DataRepositoryTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theParsersReadTheNamesTypeAndCategoryFromTheTableRows() {
        // Both five- and six-cell rows are accepted, and the type may come from plain text, a link
        // or an image's alt.
        val moves = PrireDexDataRepository.parseMoves("""<table>
            <tr><th>Nombre</th><th>Hispanoamérica</th><th>Tipo</th><th>Categoría</th><th>Potencia</th><th>Inglés</th></tr>
            <tr><td><a>Placaje</a></td><td>Tacleada</td><td><img alt="Normal"></td><td>Físico</td><td>40</td><td>Tackle</td></tr>
            <tr><td>Placaje</td><td></td><td>Normal</td><td>Físico</td><td>Tackle</td></tr>
            <tr><td>Tornado</td><td></td><td><a>Dragón</a></td><td>Especial</td><td>Twister</td></tr>
            <tr><td>Golpe sin nombre</td><td></td><td>Normal</td><td>Físico</td><td>—</td></tr>
            <tr><td>Corto</td><td>Normal</td><td>Físico</td><td>Short</td></tr></table>""")
        // The repeated Placaje row is dropped, and Tornado gets its lower-cased type appended, a
        // name that also fills its empty second cell. The row with "—" as English name and the
        // four-cell row yield nothing.
        assertEquals(listOf(CachedMove("Placaje", "Tacleada", "Tackle", "Normal", "Físico"),
            CachedMove("Tornado (dragón)", "Tornado (dragón)", "Twister", "Dragón", "Especial")), moves)

        val abilities = PrireDexDataRepository.parseAbilities("""<table><tr><td>Solo</td><td>tres</td><td>celdas</td></tr></table>
            <table><tr><td>9</td><td>Electricidad estática</td><td></td><td>Static</td></tr>
            <tr><td>31</td><td>Pararrayos</td><td>Para-rayos</td><td>Lightning Rod</td></tr>
            <tr><td>9</td><td>electricidad estática</td><td></td><td>Static</td></tr></table>
            <table><tr><td>1</td><td>Otra tabla</td><td></td><td>Other</td></tr></table>""")
        // Only the middle table's rows are kept. The lower-case repeat of "Electricidad estática"
        // is dropped, and an empty second cell falls back to the name.
        assertEquals(listOf(CachedAbility("Electricidad estática", "Electricidad estática", "Static"),
            CachedAbility("Pararrayos", "Para-rayos", "Lightning Rod")), abilities)
    }

    @Test
    fun theCacheIsReadOnlyAtItsVersionAndWhileFresh() {
        online()
        PrireDexDataRepository.init(ctx)
        PrireDexDataRepository.clearCache()
        // resetForRetry comes first so each call can start a new load. The wait ends on
        // isFinished, and currentTask then says whether the load downloaded or read the cache.
        fun load(): String {
            PrireDexDataRepository.resetForRetry()
            PrireDexDataRepository.loadAllData()
            waitUntil { PrireDexDataRepository.loadingState.value.isFinished }
            return PrireDexDataRepository.loadingState.value.currentTask
        }
        val cache = ctx.getSharedPreferences("priredex_data_cache", Context.MODE_PRIVATE)

        assertEquals("¡Carga completada!", load())
        // A full download writes cache version 3, and the very next load is served from the cache.
        assertEquals(3, cache.getInt("cache_version", 0))
        assertEquals("Datos cargados desde cache", load())

        // An older stored version, 2, makes the cache unusable, so the next load downloads again
        // and writes 3 back.
        cache.edit().putInt("cache_version", 2).commit()
        assertEquals("¡Carga completada!", load())
        assertEquals(3, cache.getInt("cache_version", 0))

        // 31 days back is 31 × 86,400,000 = 2,678,400,000 ms. That stale time forces one download,
        // after which the fresh cache is read again.
        cache.edit().putLong("last_update", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit()
        assertEquals("¡Carga completada!", load())
        assertEquals("Datos cargados desde cache", load())
    }
}
