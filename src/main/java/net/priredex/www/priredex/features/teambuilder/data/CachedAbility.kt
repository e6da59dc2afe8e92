/*
 * Plain value holder for an ability's three name strings, with no logic.
 */
package net.priredex.www.priredex.features.teambuilder.data

data class CachedAbility(
    val nameEs: String,
    val nameLatam: String,
    val nameEn: String
)
