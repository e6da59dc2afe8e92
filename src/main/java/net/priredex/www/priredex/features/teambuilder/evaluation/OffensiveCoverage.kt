/*
 * Holds offensive coverage as a percentage plus the covered and uncovered type sets.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

import net.priredex.www.priredex.features.teambuilder.data.Type

data class OffensiveCoverage(
    val coveragePercent: Double,
    val coveredTypes: Set<Type>,
    val uncoveredTypes: Set<Type>
)
