/*
 * Serializable move record: the name is required, while type and category may be null.
 */
package net.priredex.www.priredex.features.teambuilder.data

import java.io.Serializable

data class Move(
    val name: String,
    val type: Type?,
    val category: MoveCategory?
) : Serializable
