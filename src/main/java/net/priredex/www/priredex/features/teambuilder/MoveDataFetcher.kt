/*
 * Builds Move objects for team moves from PrireDexDataRepository lookups, keyed by the
 * "regionSelection" value in the "mypref" preferences. getMovesForPokemon runs each name through
 * getCachedMove and falls back to a Move with no type or category.
 */
package net.priredex.www.priredex.features.teambuilder

import android.content.Context
import net.priredex.www.priredex.features.teambuilder.data.Move
import net.priredex.www.priredex.features.teambuilder.data.MoveCategory
import net.priredex.www.priredex.features.teambuilder.data.Type

object MoveDataFetcher {

    /** Returns a move from the local cache. Never makes a network request. */
    fun getCachedMove(context: Context, moveName: String): Move? {
        if (!PrireDexDataRepository.isLoaded) return null
        val prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE)
        val regionSelection = prefs.getInt("regionSelection", 0)
        val spType = PrireDexDataRepository.getMoveType(moveName, regionSelection)
        val spCat = PrireDexDataRepository.getMoveCategory(moveName, regionSelection)
        // Gives null only when both lookups miss. If only one is found, the Move keeps the other
        // field null.
        if (spType == null && spCat == null) return null
        return Move(
            name = moveName,
            type = spType?.let { Type.fromSpanish(it) },
            category = spCat?.let { MoveCategory.fromSpanish(it) }
        )
    }

    fun getMovesForPokemon(context: Context, moveNames: List<String>): List<Move> {
        // Empty names are dropped. Every other name yields one Move, in input order, even before
        // the repository has loaded.
        return moveNames.filter { it.isNotEmpty() }.map { name ->
            getCachedMove(context, name) ?: Move(name = name, type = null, category = null)
        }
    }
}
