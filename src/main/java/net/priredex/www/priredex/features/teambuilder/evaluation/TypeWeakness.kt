package net.priredex.www.priredex.features.teambuilder.evaluation

/**
 * One attacking type (Spanish name) and how many team members are weak to it; the members' names
 * are kept only where the caller passes them.
 */
data class TypeWeakness(
    val type: String,
    val weakCount: Int,
    val weakPokemon: List<String> = emptyList()
)
