package net.priredex.www.priredex.features.teambuilder.evaluation

import net.priredex.www.priredex.features.teambuilder.data.Type

/**
 * Every type list holds Type enum values rather than Spanish name strings.
 */
data class PokemonAnalysis(
    val name: String,
    val types: List<Type>,
    val weaknesses: List<Type>, // Tipos a los que es débil
    val resistances: List<Type>, // Tipos a los que resiste
    val immunities: List<Type>, // Tipos a los que es inmune
    val offensiveCoverage: List<Type> // Tipos que cubre ofensivamente
)
