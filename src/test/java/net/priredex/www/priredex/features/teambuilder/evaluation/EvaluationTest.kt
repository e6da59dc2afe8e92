/*
 * Checks the evaluation rules with the wiki data freshly loaded. The type chart multiplies a
 * defender's types together. A four-member team's defence, coverage, move balance and redundancy
 * feed a 0–10 score. The validator's pass, warn and block verdicts are checked as well. Spanish
 * type names in TeamPokemon are mapped to Type values, and move names are looked up in the loaded
 * data to find their category.
 */
package net.priredex.www.priredex.features.teambuilder.evaluation

import android.content.Context
import net.priredex.www.priredex.features.teambuilder.PrireDexDataRepository
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon
import net.priredex.www.priredex.features.teambuilder.data.Type.*
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of a team's evaluation: the type chart, the score and the checks made before it. */
@RunWith(RobolectricTestRunner::class)
class EvaluationTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun loadTheWikiMoves() {
        online()
        PrireDexDataRepository.init(ctx)
        // The cache is cleared before loading, so every test starts from freshly loaded data
        // instead of a copy left by an earlier test.
        PrireDexDataRepository.clearCache()
        PrireDexDataRepository.loadAllData()
        waitUntil { PrireDexDataRepository.loadingState.value.isFinished }
    }

    @Test
    fun theTypeChartMultipliesOverBothTypesOfTheDefender() {
        // Rock is 2× on Fire and 2× on Flying: 2 × 2 = 4.
        assertEquals(4.0, TypeChart.defensiveMultiplier(ROCK, listOf(FIRE, FLYING)), 0.0)
        assertEquals(0.25, TypeChart.defensiveMultiplier(GRASS, listOf(FIRE, FLYING)), 0.0)
        // Flying's 0 against Ground zeroes the product, whatever Electric's multiplier is.
        assertEquals(0.0, TypeChart.defensiveMultiplier(GROUND, listOf(ELECTRIC, FLYING)), 0.0)
        // With no defending types the product is the neutral 1.0.
        assertEquals(1.0, TypeChart.defensiveMultiplier(FIGHTING, emptyList()), 0.0)
        // The argument order matters: Dragon into Fairy is 0, but Fairy into Dragon is 2.
        assertEquals(0.0 to 2.0, TypeChart.attackMultiplier(DRAGON, FAIRY) to TypeChart.attackMultiplier(FAIRY, DRAGON))

        val gengar = TeamEvaluator.evaluate(ctx, Team("", mutableListOf(TeamPokemon("Gengar", type1 = "Fantasma", type2 = "Veneno"))))
            .pokemonDetails.single()
        assertEquals(listOf(GROUND, PSYCHIC, GHOST, DARK), gengar.weaknesses)
        // Fighting counts as an immunity even though Poison alone would resist it, because Ghost's
        // 0 dominates the product.
        assertEquals(listOf(NORMAL, FIGHTING), gengar.immunities)
        assertEquals(listOf(GRASS, POISON, BUG, FAIRY), gengar.resistances)
    }

    @Test
    fun theScoreAddsUpDefenceCoverageBalanceRedundancyAndVariety() {
        val team = Team("Veneno", mutableListOf(
            TeamPokemon("Bulbasaur", type1 = "Planta", type2 = "Veneno", move1 = "Látigo cepa", move2 = "Bomba lodo", move3 = "Danza espada"),
            TeamPokemon("Gengar", type1 = "Fantasma", type2 = "Veneno", move1 = "Bola sombra", move2 = "Protección"),
            TeamPokemon("Arbok", type1 = "Veneno", move1 = "Terremoto"),
            TeamPokemon("Snorlax", type1 = "Normal", move1 = "Golpe cuerpo", move2 = "Descanso")))
        val e = TeamEvaluator.evaluate(ctx, team)

        // Psychic is super effective on every Poison member (three of them), which reaches the
        // critical threshold; Normal-type Snorlax takes neutral damage.
        assertEquals(listOf(TypeWeakness("Psíquico", 3, listOf("Bulbasaur", "Gengar", "Arbok"))), e.defensiveCoverage.criticalWeaknesses)
        // Ground hits Gengar and Arbok, but Grass on Bulbasaur cancels Poison's weakness, so the
        // count is 2 and the weakness is only moderate.
        assertEquals(listOf(TypeWeakness("Tierra", 2)), e.defensiveCoverage.moderateWeaknesses)
        assertEquals(9, e.defensiveCoverage.noResist.size)
        // This percentage gives 25 × 0.611 = 15.275 coverage points toward the score.
        assertEquals(61.1, e.offensiveCoverage.coveragePercent, 0.0)
        // Physical: Látigo cepa, Terremoto, Golpe cuerpo. Special: Bomba lodo, Bola sombra.
        // Status: Danza espada, Protección, Descanso.
        assertEquals(Triple(3, 2, 3), Triple(e.moveBalance.physical, e.moveBalance.special, e.moveBalance.status))
        assertEquals(mapOf("Veneno" to 3), e.redundancy.repeatedTypes)
        assertEquals(listOf(TypeWeakness("Psíquico", 3)), e.redundancy.sharedWeaknesses3Plus)
        // Defence 30-5-2-13.5 = 9.5, coverage 15.275, balance 20 (18 + 3 for status, capped),
        // redundancy 15-2-3 = 10, variety 4 types / 4 members = 10: 64.775 of 100.
        assertEquals(6.5, e.score, 0.0)
    }

    @Test
    fun theValidatorPassesBlocksOrWarnsBeforeTheEvaluation() {
        val typed = TeamPokemon("Pikachu", type1 = "Eléctrico", move1 = "Impactrueno")
        // Two members with the same types and moves but different names are still Valid.
        assertEquals(ValidationResult.Valid, TeamValidator.validate(ctx, Team("", mutableListOf(typed, typed.copy(name = "Raichu")))))

        val warning = TeamValidator.validate(ctx, Team("", mutableListOf(typed.copy(move2 = "Voltio cruel"), TeamPokemon("Missingno"))))
        val messages = (warning as ValidationResult.Warning).messages
        // The missing-type message comes first even though the unknown move is on the first
        // member, so type messages come before move messages.
        assertTrue(messages.size == 2 && messages[0].startsWith("Missingno no tiene un tipo") && "(Voltio cruel)" in messages[1])

        val blocked = TeamValidator.validate(ctx, Team("", mutableListOf(TeamPokemon("Missingno", type1 = "???"))))
        // The team is blocked, not just warned, when no member has a type the chart recognises.
        assertTrue((blocked as ValidationResult.Blocked).reason.startsWith("Ningún Pokémon del equipo tiene un tipo reconocible"))
    }
}
