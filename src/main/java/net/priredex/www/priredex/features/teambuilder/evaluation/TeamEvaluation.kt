/*
 * Immutable data class bundling a Double score and Int team size with coverage, redundancy,
 * move-balance and PokemonAnalysis results.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

data class TeamEvaluation(
    val score: Double,
    val teamSize: Int,
    val defensiveCoverage: DefensiveCoverage,
    val offensiveCoverage: OffensiveCoverage,
    val redundancy: Redundancy,
    val moveBalance: MoveBalance,
    val pokemonDetails: List<PokemonAnalysis>,
)
