/*
 * Maps each attacking type to the types it hits for double damage, half damage and no damage, and
 * derives multipliers from those sets. attackMultiplier looks up one attacker–defender pair, and
 * defensiveMultiplier multiplies those values over each of a defender's types, so dual types
 * combine. For example, GROUND against FIRE and FLYING gives 2.0 × 0.0 = 0.0, and ICE against
 * GRASS and GROUND gives 2.0 × 2.0 = 4.0.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

import net.priredex.www.priredex.features.teambuilder.data.Type
import net.priredex.www.priredex.features.teambuilder.data.Type.*

/**
 * Standard type effectiveness chart (Gen 6 onwards, with Fairy). Pairs not listed are neutral.
 */
object TypeChart {

    // Attacking type → (super effective against, not very effective against, no effect on).
    private val chart: Map<Type, Triple<Set<Type>, Set<Type>, Set<Type>>> = mapOf(
        NORMAL to Triple(setOf(), setOf(ROCK, STEEL), setOf(GHOST)),
        FIRE to Triple(setOf(GRASS, ICE, BUG, STEEL), setOf(FIRE, WATER, ROCK, DRAGON), setOf()),
        WATER to Triple(setOf(FIRE, GROUND, ROCK), setOf(WATER, GRASS, DRAGON), setOf()),
        ELECTRIC to Triple(setOf(WATER, FLYING), setOf(ELECTRIC, GRASS, DRAGON), setOf(GROUND)),
        GRASS to Triple(setOf(WATER, GROUND, ROCK), setOf(FIRE, GRASS, POISON, FLYING, BUG, DRAGON, STEEL), setOf()),
        ICE to Triple(setOf(GRASS, GROUND, FLYING, DRAGON), setOf(FIRE, WATER, ICE, STEEL), setOf()),
        FIGHTING to Triple(setOf(NORMAL, ICE, ROCK, DARK, STEEL), setOf(POISON, FLYING, PSYCHIC, BUG, FAIRY), setOf(GHOST)),
        POISON to Triple(setOf(GRASS, FAIRY), setOf(POISON, GROUND, ROCK, GHOST), setOf(STEEL)),
        GROUND to Triple(setOf(FIRE, ELECTRIC, POISON, ROCK, STEEL), setOf(GRASS, BUG), setOf(FLYING)),
        FLYING to Triple(setOf(GRASS, FIGHTING, BUG), setOf(ELECTRIC, ROCK, STEEL), setOf()),
        PSYCHIC to Triple(setOf(FIGHTING, POISON), setOf(PSYCHIC, STEEL), setOf(DARK)),
        BUG to Triple(setOf(GRASS, PSYCHIC, DARK), setOf(FIRE, FIGHTING, POISON, FLYING, GHOST, STEEL, FAIRY), setOf()),
        ROCK to Triple(setOf(FIRE, ICE, FLYING, BUG), setOf(FIGHTING, GROUND, STEEL), setOf()),
        GHOST to Triple(setOf(PSYCHIC, GHOST), setOf(DARK), setOf(NORMAL)),
        DRAGON to Triple(setOf(DRAGON), setOf(STEEL), setOf(FAIRY)),
        DARK to Triple(setOf(PSYCHIC, GHOST), setOf(FIGHTING, DARK, FAIRY), setOf()),
        STEEL to Triple(setOf(ICE, ROCK, FAIRY), setOf(FIRE, WATER, ELECTRIC, STEEL), setOf()),
        FAIRY to Triple(setOf(FIGHTING, DRAGON, DARK), setOf(FIRE, POISON, STEEL), setOf())
    )

    /** Multiplier of an [attack] move against one [defender] type: 2.0, 0.5, 0.0 or 1.0. */
    fun attackMultiplier(attack: Type, defender: Type): Double {
        // getValue throws NoSuchElementException for an attacking type that has no entry in the
        // chart.
        val (strong, weak, none) = chart.getValue(attack)
        // The sets are tested in the order none, strong, weak, so if a defender sat in more than
        // one set the earlier test would decide. For example, FIRE against WATER falls in the weak
        // set and gives 0.5, and a pair found in no set gives 1.0.
        return when (defender) {
            in none -> 0.0
            in strong -> 2.0
            in weak -> 0.5
            else -> 1.0
        }
    }

    /** Multiplier against a Pokémon of [defenderTypes]: the product over its types, 1.0 for none. */
    fun defensiveMultiplier(attack: Type, defenderTypes: List<Type>): Double =
        defenderTypes.fold(1.0) { acc, t -> acc * attackMultiplier(attack, t) }
}
