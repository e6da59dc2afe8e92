package net.priredex.www.priredex.features.teambuilder.evaluation

import android.content.Context
import net.priredex.www.priredex.features.teambuilder.MoveDataFetcher
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.Type

/**
 * Checks a team before [TeamEvaluator] runs. It blocks when no member has a type that
 * [Type.fromSpanish] can read, since there is then nothing to evaluate, and warns about members
 * without a readable type and moves missing from the move cache, which the evaluation leaves out.
 */
object TeamValidator {

    /**
     * Runs before TeamEvaluator. Warnings collect in order: untyped members first, then missing
     * moves for each member in team order.
     */
    fun validate(context: Context, team: Team): ValidationResult {
        // A member counts as untyped only when neither type1 nor type2 is readable. One readable
        // type is enough for it to count.
        val untyped = team.pokemon.filter { Type.fromSpanish(it.type1) == null && Type.fromSpanish(it.type2) == null }
        // An empty team is also blocked here, because 0 untyped members equals 0 members.
        if (untyped.size == team.pokemon.size) {
            return ValidationResult.Blocked("Ningún Pokémon del equipo tiene un tipo reconocible, así que no se puede evaluar. Revisa sus tipos.")
        }
        val messages = untyped.map { "${it.name} no tiene un tipo reconocible y no cuenta en la cobertura defensiva." }.toMutableList()
        for (tp in team.pokemon) {
            // Empty move slots are skipped, so a member with fewer than four moves gives no
            // warning for them.
            val missing = listOf(tp.move1, tp.move2, tp.move3, tp.move4)
                .filter { it.isNotEmpty() && MoveDataFetcher.getCachedMove(context, it) == null }
            if (missing.isNotEmpty()) messages.add("${tp.name}: movimientos sin datos en la caché (${missing.joinToString(", ")}); no se tienen en cuenta.")
        }
        // Valid only when no message was collected; any single message gives Warning.
        return if (messages.isEmpty()) ValidationResult.Valid else ValidationResult.Warning(messages)
    }
}
