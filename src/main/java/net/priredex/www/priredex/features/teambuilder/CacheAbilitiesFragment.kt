/*
 * Lists each cached ability as one searchable line, adding the Latin American name after the
 * Spanish one only when the two differ.
 */
package net.priredex.www.priredex.features.teambuilder

class CacheAbilitiesFragment : CacheListFragment() {
    override fun loadItems() = PrireDexDataRepository.getAbilitySnapshot().map { a ->
        if (a.nameLatam != a.nameEs) "${a.nameEs} / ${a.nameLatam} | ${a.nameEn}"
        else "${a.nameEs} | ${a.nameEn}"
    }
    override fun countLabel(count: Int) = "$count habilidades cargadas"
}
