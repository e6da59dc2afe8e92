/*
 * Immutable data class pairing a String-to-Int map of repeated types with shared weaknesses.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

data class Redundancy(
    val repeatedTypes: Map<String, Int>,
    val sharedWeaknesses3Plus: List<TypeWeakness>,
)
