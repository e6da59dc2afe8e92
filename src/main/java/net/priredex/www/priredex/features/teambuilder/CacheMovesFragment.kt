/*
 * Turns each cached move into one line of names, type and category, adding the Latin American name
 * only when it differs from the Spanish one.
 */
package net.priredex.www.priredex.features.teambuilder

class CacheMovesFragment : CacheListFragment() {
    override fun loadItems() = PrireDexDataRepository.getMoveSnapshot().map { m ->
        val names = if (m.nameLatam != m.nameEs) "${m.nameEs} / ${m.nameLatam}" else m.nameEs
        "$names | ${m.nameEn} | ${m.type} | ${m.category}"
    }
    override fun countLabel(count: Int) = "$count movimientos cargados"
}
