/*
 * Holds physical, special and status move counts with physical and special percentages.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

data class MoveBalance(
    val physical: Int,
    val special: Int,
    val status: Int,
    val physicalPercent: Double,
    val specialPercent: Double
)
