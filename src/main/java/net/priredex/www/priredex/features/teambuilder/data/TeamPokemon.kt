/*
 * Mutable, serializable team member record: every string field defaults to empty, level defaults
 * to 100, and the moves occupy four separate fields.
 */
package net.priredex.www.priredex.features.teambuilder.data

import java.io.Serializable

data class TeamPokemon(
    var name: String = "",
    var gender: String = "",
    var level: Int = 100,
    var type1: String = "",
    var type2: String = "",
    var move1: String = "",
    var move2: String = "",
    var move3: String = "",
    var move4: String = "",
    var ability: String = "",
    var item: String = "",
    var imageUrl: String = "",
    var wikiName: String = ""
) : Serializable
