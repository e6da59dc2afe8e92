/*
 * Carries defensive results: weaknesses split into critical and moderate, unresisted names, and
 * immunities.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

data class DefensiveCoverage(
    val criticalWeaknesses: List<TypeWeakness>,
    val moderateWeaknesses: List<TypeWeakness>,
    val noResist: List<String>,
    val immunities: Map<String, List<String>>
)
