/*
 * Scores a team by first analysing each member on its own and then combining those analyses into
 * team-wide figures. For each member it finds which attacking types hit it for double or more,
 * which it resists and which it is immune to, using TypeChart. It also finds which defending types
 * its damaging moves hit super-effectively. Four team-level dimensions are built from these
 * analyses (defence, offence, redundancy and move balance) and are weighted into a score from 0 to
 * 10. toJson flattens a finished evaluation into nested maps and serializes them with Gson.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

import android.content.Context
import com.google.gson.Gson
import kotlin.math.abs
import net.priredex.www.priredex.features.teambuilder.MoveDataFetcher
import net.priredex.www.priredex.features.teambuilder.data.MoveCategory
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.Type

/**
 * Orquestador central de la evaluación de equipos.
 * Genera un [TeamEvaluation] completo a partir de un Team.
 */
object TeamEvaluator {

    /**
     * The context is needed only for MoveDataFetcher. Each member of team.pokemon produces one
     * PokemonAnalysis, in the same order.
     */
    fun evaluate(context: Context, team: Team): TeamEvaluation {
        val allTypes = Type.values().toList()

        // 1. Analizar cada Pokémon
        val analyses = team.pokemon.map { tp ->
            val types = mutableListOf<Type>()
            // A type name that Type.fromSpanish does not recognise gives null and is dropped, so
            // the member's type list can end up shorter than expected or even empty.
            Type.fromSpanish(tp.type1)?.let { types.add(it) }
            // An empty type2 marks a single-typed member.
            if (tp.type2.isNotEmpty()) Type.fromSpanish(tp.type2)?.let { types.add(it) }

            // Empty move slots are removed before the lookup, so a member with two moves sends
            // only two names.
            val moveNames = listOf(tp.move1, tp.move2, tp.move3, tp.move4).filter { it.isNotEmpty() }
            val moves = MoveDataFetcher.getMovesForPokemon(context, moveNames)

            val pweaknesses = mutableListOf<Type>()
            val presistances = mutableListOf<Type>()
            val pimmunities = mutableListOf<Type>()
            // Every type falls into at most one bucket. The immunity check comes first, and an
            // exact 1.0 lands in no bucket. For example, 4.0 counts as a weakness, 0.5 as a
            // resistance and 1.0 is neutral.
            for (t in allTypes) {
                val mult = TypeChart.defensiveMultiplier(t, types)
                when {
                    mult == 0.0 -> pimmunities.add(t)
                    mult >= 2.0 -> pweaknesses.add(t)
                    mult < 1.0 -> presistances.add(t)
                }
            }

            // This is a set, so a defending type hit by several moves is recorded once.
            val offCoverage = mutableSetOf<Type>()
            for (m in moves) {
                // Moves with no type are skipped, and so are status moves (next line), so only
                // damaging moves add coverage.
                val moveType = m.type ?: continue
                if (m.category == MoveCategory.STATUS) continue
                for (target in allTypes) {
                    // Only super-effective hits count. A target that the member's moves hit only
                    // neutrally stays uncovered.
                    if (TypeChart.attackMultiplier(moveType, target) >= 2.0) {
                        offCoverage.add(target)
                    }
                }
            }

            PokemonAnalysis(tp.name, types, pweaknesses, presistances, pimmunities, offCoverage.toList())
        }

        // 2. Calcular cada dimensión
        val defensive = calcDefensiveCoverage(analyses, allTypes)
        // Offensive coverage is the union of the members' super-effective targets.
        val offensive = calcOffensiveCoverage(analyses, allTypes)
        val redundancy = calcRedundancy(team, analyses, allTypes)
        // calcMoveBalance looks up every member's moves again through MoveDataFetcher instead of
        // reusing the moves fetched above.
        val moveBalance = calcMoveBalance(context, team)

        // 3. Score
        val score = calcScore(defensive, offensive, redundancy, moveBalance, team)

        return TeamEvaluation(
            score = score,
            teamSize = team.pokemon.size,
            defensiveCoverage = defensive,
            offensiveCoverage = offensive,
            redundancy = redundancy,
            moveBalance = moveBalance,
            pokemonDetails = analyses
        )
    }

    /**
     * Each type is checked against every member. If three or more members are weak to it, it is
     * critical and the list keeps their names. If exactly two are weak, it is moderate and keeps
     * only the count. One weak member is not recorded.
     */
    private fun calcDefensiveCoverage(analyses: List<PokemonAnalysis>, allTypes: List<Type>): DefensiveCoverage {
        val critical = mutableListOf<TypeWeakness>()
        val moderate = mutableListOf<TypeWeakness>()
        val noResist = mutableListOf<String>()
        val immunities = mutableMapOf<String, List<String>>()

        for (type in allTypes) {
            val weakPokemon = analyses.filter { type in it.weaknesses }.map { it.name }
            when {
                weakPokemon.size >= 3 -> critical.add(TypeWeakness(type.spanish, weakPokemon.size, weakPokemon))
                weakPokemon.size == 2 -> moderate.add(TypeWeakness(type.spanish, weakPokemon.size))
            }

            // A type goes into noResist when no member resists it or is immune to it, whether or
            // not anyone is weak to it. With an empty team, every type goes into noResist.
            val anyResists = analyses.any { type in it.resistances || type in it.immunities }
            if (!anyResists) noResist.add(type.spanish)

            val immuneMon = analyses.filter { type in it.immunities }.map { it.name }
            // Immunities are keyed by the Spanish type name and list the names of the immune
            // members.
            if (immuneMon.isNotEmpty()) immunities[type.spanish] = immuneMon
        }

        return DefensiveCoverage(critical, moderate, noResist, immunities)
    }

    private fun calcOffensiveCoverage(analyses: List<PokemonAnalysis>, allTypes: List<Type>): OffensiveCoverage {
        val covered = mutableSetOf<Type>()
        for (a in analyses) covered.addAll(a.offensiveCoverage)
        val uncovered = allTypes.toSet() - covered
        // The share is rounded to one decimal. For example, 13 covered out of 18 types gives
        // 72.22…, which is stored as 72.2.
        val percentage = if (allTypes.isEmpty()) 0.0 else (covered.size.toDouble() / allTypes.size) * 100
        return OffensiveCoverage(Math.round(percentage * 10).toDouble() / 10, covered, uncovered)
    }

    /**
     * repeatedTypes keeps only types held by more than one member. sharedWeaknesses3Plus uses the
     * same three-or-more rule as the critical weaknesses, so calcScore penalises those types in
     * both part A and part D.
     */
    private fun calcRedundancy(team: Team, analyses: List<PokemonAnalysis>, allTypes: List<Type>): Redundancy {
        val typeCount = mutableMapOf<Type, Int>()
        for (a in analyses) {
            for (t in a.types) {
                typeCount[t] = (typeCount[t] ?: 0) + 1
            }
        }
        val repeated = typeCount.filter { it.value > 1 }.mapKeys { it.key.spanish }

        val sharedW3 = mutableListOf<TypeWeakness>()
        for (type in allTypes) {
            val weakCount = analyses.count { type in it.weaknesses }
            if (weakCount >= 3) {
                sharedW3.add(TypeWeakness(type.spanish, weakCount))
            }
        }

        return Redundancy(repeated, sharedW3)
    }

    /**
     * Any category other than physical, special or status is ignored.
     */
    private fun calcMoveBalance(context: Context, team: Team): MoveBalance {
        var physical = 0
        var special = 0
        var status = 0
        for (tp in team.pokemon) {
            val moveNames = listOf(tp.move1, tp.move2, tp.move3, tp.move4).filter { it.isNotEmpty() }
            for (m in MoveDataFetcher.getMovesForPokemon(context, moveNames)) {
                when (m.category) {
                    MoveCategory.PHYSICAL -> physical++
                    MoveCategory.SPECIAL -> special++
                    MoveCategory.STATUS -> status++
                    else -> {}
                }
            }
        }
        // The floor of 1 avoids division by zero, so a team with no moves gets 0.0 for both
        // percentages. Status moves count in this total. For example, 5 physical, 3 special and 2
        // status give 50.0 and 30.0.
        val total = (physical + special + status).coerceAtLeast(1)
        return MoveBalance(
            physical = physical, special = special, status = status,
            physicalPercent = Math.round((physical.toDouble() / total) * 1000).toDouble() / 10,
            specialPercent = Math.round((special.toDouble() / total) * 1000).toDouble() / 10
        )
    }

    /**
     * The five parts have maximums of 30, 25, 20, 15 and 10, which add up to 100 before the total
     * is scaled to 10.
     */
    private fun calcScore(
        def: DefensiveCoverage,
        off: OffensiveCoverage,
        red: Redundancy,
        bal: MoveBalance,
        team: Team
    ): Double {
        // A. Debilidades defensivas (30%) → 30 - critical*5 - moderate*2 - noResist*1.5
        val scoreA = (30.0 - def.criticalWeaknesses.size * 5 - def.moderateWeaknesses.size * 2 - def.noResist.size * 1.5).coerceAtLeast(0.0)
        // B. Cobertura ofensiva (25%) → coveragePercent / 100 * 25
        val scoreB = (off.coveragePercent / 100.0) * 25.0
        // C. Balance físico/especial (20%) → 20 - |ratio-0.5|*20 + bonus si ≥2 status
        val totalMoves = (bal.physical + bal.special).coerceAtLeast(1)
        // Unlike the MoveBalance percentages, this ratio leaves status moves out.
        val ratio = bal.physical.toDouble() / totalMoves
        // For example, 6 physical and 2 special give a ratio of 0.75 and 20 − 5 = 15. With two or
        // more status moves, that becomes 18.
        var scoreC = 20.0 - abs(ratio - 0.5) * 20.0
        if (bal.status >= 2) scoreC = (scoreC + 3.0)
        // The cap means the status bonus adds nothing to a perfect 1:1 split: 23 is cut back to
        // 20.
        scoreC = scoreC.coerceIn(0.0, 20.0)
        // D. Redundancia (15%) → 15 - repeated*2 - sharedW3*3
        val scoreD = (15.0 - red.repeatedTypes.size * 2 - red.sharedWeaknesses3Plus.size * 3).coerceAtLeast(0.0)
        // E. Diversidad de equipo (10%) → uniqueTypes / miembros * 10
        val uniqueTypes = mutableSetOf<Type>()
        for (tp in team.pokemon) {
            // Unique types are read from the team's type names again rather than from the
            // analyses. Unrecognised names are skipped, as they are in evaluate.
            Type.fromSpanish(tp.type1)?.let { uniqueTypes.add(it) }
            if (tp.type2.isNotEmpty()) Type.fromSpanish(tp.type2)?.let { uniqueTypes.add(it) }
        }
        // An empty team divides by 1 instead of 0.
        val scoreE = (uniqueTypes.size.toDouble() / team.pokemon.size.coerceAtLeast(1)) * 10.0

        val total = scoreA + scoreB + scoreC + scoreD + scoreE
        // total / 100 × 10 is clamped to 0–10 and rounded to one decimal. For example, 73.46
        // becomes 7.346 and then 7.3.
        return Math.round((total / 100.0 * 10.0).coerceIn(0.0, 10.0) * 10).toDouble() / 10
    }

    /**
     * The defensive and offensive sections are always present, even if empty. Their inner lists
     * are added only when non-empty. Only moderate weaknesses leave out member names.
     */
    fun toJson(evaluation: TeamEvaluation): String {
        val gson = Gson()
        val map = mutableMapOf<String, Any>()

        map["score"] = evaluation.score

        val defData = mutableMapOf<String, Any>()
        if (evaluation.defensiveCoverage.criticalWeaknesses.isNotEmpty()) {
            defData["critical_weaknesses"] = evaluation.defensiveCoverage.criticalWeaknesses.map {
                mapOf("type" to it.type, "weak_count" to it.weakCount, "weak_pokemon" to it.weakPokemon)
            }
        }
        if (evaluation.defensiveCoverage.moderateWeaknesses.isNotEmpty()) {
            defData["moderate_weaknesses"] = evaluation.defensiveCoverage.moderateWeaknesses.map {
                mapOf("type" to it.type, "weak_count" to it.weakCount)
            }
        }
        if (evaluation.defensiveCoverage.noResist.isNotEmpty()) {
            defData["no_resistance"] = evaluation.defensiveCoverage.noResist
        }
        if (evaluation.defensiveCoverage.immunities.isNotEmpty()) {
            defData["immune_to"] = evaluation.defensiveCoverage.immunities
        }
        map["defensive"] = defData

        val offData = mutableMapOf<String, Any>()
        offData["coverage_percent"] = evaluation.offensiveCoverage.coveragePercent
        if (evaluation.offensiveCoverage.uncoveredTypes.isNotEmpty()) {
            // Uncovered types are written under the key "unc" as Spanish names.
            offData["unc"] = evaluation.offensiveCoverage.uncoveredTypes.map { it.spanish }
        }
        map["offensive"] = offData

        // Only the raw counts are written. The percentages stay out of the JSON.
        map["move_balance"] = mapOf(
            "physical" to evaluation.moveBalance.physical,
            "special" to evaluation.moveBalance.special,
            "status" to evaluation.moveBalance.status
        )

        // Each team entry carries just the member's name and its Spanish type names.
        map["team"] = evaluation.pokemonDetails.map { pa ->
            mapOf("name" to pa.name, "types" to pa.types.map { it.spanish })
        }

        val redData = mutableMapOf<String, Any>()
        if (evaluation.redundancy.repeatedTypes.isNotEmpty()) {
            redData["shared_types"] = evaluation.redundancy.repeatedTypes
        }
        if (evaluation.redundancy.sharedWeaknesses3Plus.isNotEmpty()) {
            redData["shared_weaknesses"] = evaluation.redundancy.sharedWeaknesses3Plus.map {
                mapOf("type" to it.type, "count" to it.weakCount)
            }
        }
        // The redundancy section is left out entirely when both of its lists are empty.
        if (redData.isNotEmpty()) map["redundancy"] = redData

        return gson.toJson(map)
    }
}
