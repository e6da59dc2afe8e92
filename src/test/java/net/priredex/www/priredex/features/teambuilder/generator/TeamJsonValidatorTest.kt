/*
 * Checks how TeamJsonValidator.validateAndSanitize turns an AI reply into a Team, given an index
 * for the name and a radio id that picks the region's move names. Badly formed replies come back
 * as a failed Result whose exception class tells the cases apart. Usable replies are cut to six
 * entries, lose nameless members, and have moves translated into Spanish and fields reset. The
 * wiki data must be loaded first for the move translation.
 */
package net.priredex.www.priredex.features.teambuilder.generator

import android.content.Context
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.PrireDexDataRepository
import net.priredex.www.priredex.online
import net.priredex.www.priredex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the generator reads an AI reply into a team. */
@RunWith(RobolectricTestRunner::class)
class TeamJsonValidatorTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun loadTheWikiMoves() {
        online()
        PrireDexDataRepository.init(ctx)
        PrireDexDataRepository.clearCache()
        PrireDexDataRepository.loadAllData()
        waitUntil { PrireDexDataRepository.isLoaded }
    }

    @Test
    fun aMalformedReplyIsRefused() {
        // Returns the class of the failure; the !! makes any reply that parses successfully fail
        // this test.
        fun error(reply: String) = TeamJsonValidator.validateAndSanitize(reply, 0, R.id.esRadio).exceptionOrNull()!!::class
        assertEquals(TeamJsonValidator.InvalidJsonException::class, error("Lo siento, no puedo ayudarte con eso."))
        // A trailing comma and an unclosed object both count as invalid JSON, not as an empty
        // team.
        assertEquals(TeamJsonValidator.InvalidJsonException::class, error("""{"pokemon": [{"name": "Pikachu",}"""))
        assertEquals(TeamJsonValidator.EmptyTeamException::class, error("""{"pokemon": []}"""))
        // A member whose name is only blank is dropped, so a team with no usable name fails even
        // though it has a move.
        assertEquals(TeamJsonValidator.NoValidPokemonException::class, error("""{"pokemon": [{"name": " ", "move1": "Surf"}]}"""))
    }

    @Test
    fun aPartialReplyKeepsTheUsableMembersWithSpanishMovesAndResetFields() {
        val members = listOf(
            """{"name": "Pikachu", "move1": "Thunderbolt", "move2": "Ninguno", "move3": "psiquico", "ability": "Static", "level": 5}""",
            """{"move1": "Surf"}""",
            """{"name": "Rotom-Lavado", "move1": "Hydro Pump"}""",
            """{"name": "Snorlax", "move1": "Tackle"}""",
            """{"name": "Gengar"}""", """{"name": "Squirtle"}""", """{"name": "Bulbasaur"}""", """{"name": "Charizard"}""")
        // The JSON is wrapped in prose and a code fence, so the validator has to find the object
        // inside the text.
        val reply = "Aquí tienes tu equipo:\n```json\n{\"pokemon\": [${members.joinToString()}]}\n```"

        val team = TeamJsonValidator.validateAndSanitize(reply, 2, R.id.esRadio).getOrThrow()
        // The index is zero-based, and the name shows index + 1: 2 → "#3".
        assertEquals("Equipo automático #3", team.name)
        // Only the first six count; the one without a name is dropped.
        assertEquals(listOf("Pikachu", "Rotom-Lavado", "Snorlax", "Gengar", "Squirtle"), team.pokemon.map { it.name })
        val pikachu = team.pokemon[0]
        // English moves are translated, "Ninguno" and a missing move become empty, and the
        // unaccented "psiquico" is matched to "Psíquico".
        assertEquals(listOf("Rayo", "", "Psíquico", ""), listOf(pikachu.move1, pikachu.move2, pikachu.move3, pikachu.move4))
        // The reply's level 5 and ability are ignored: the level becomes 100, the ability is
        // cleared, and the gender is set to "Sin sexo".
        assertEquals(listOf("Sin sexo", "100", ""), listOf(pikachu.gender, pikachu.level.toString(), pikachu.ability))
        // The form suffix is removed for the wiki lookup name, while the display name keeps
        // "Rotom-Lavado".
        assertEquals("Rotom" to "Hidrobomba", team.pokemon[1].wikiName to team.pokemon[1].move1)

        // The Latin American region shows its own move names.
        val latam = TeamJsonValidator.validateAndSanitize(reply, 2, R.id.haRadio).getOrThrow()
        // The same reply read with the other radio id gives a different Spanish name for Tackle.
        assertTrue(latam.pokemon.single { it.name == "Snorlax" }.move1 == "Tacleada")
    }
}
