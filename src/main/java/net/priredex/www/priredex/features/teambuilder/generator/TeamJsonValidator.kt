package net.priredex.www.priredex.features.teambuilder.generator

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.text.Normalizer
import java.util.Locale
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.PrireDexDataRepository
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon

/**
 * Valida y sanitiza el JSON de un equipo generado.
 *
 * Se valida:
 *   1. Que sea JSON con la estructura esperada.
 *   2. Que haya al menos un Pokémon válido.
 *   3. Que los movimientos se muestren según la región solicitada.
 *   4. Que el nombre de referencia wiki (wikiName) sea correcto.
 */
object TeamJsonValidator {

    private val gson = Gson()

    private val VALID_GENDERS = listOf("Macho", "Hembra", "Desconocido")

    // ---- Move validation against loaded database ----
    private val movesExact = mutableMapOf<String, String>()       // lowercase -> correct name
    private val movesNormalized = mutableMapOf<String, String>()  // normalized lowercase -> correct name
    private var cacheBuilt: Boolean = false

    // ---- Placeholder values that should be sanitized to "" ----
    private val PLACEHOLDER_VALUES = setOf(
        "desconocido", "ninguno", "ninguna", "none", "unknown", "n/a", "na", "vacío", "vacio", ""
    )

    /** Pokemon that can appear with form suffixes (e.g., "Rotom-lavado", "Giratina-origen") */
    private val FORM_POKEMON = setOf(
        "rotom", "giratina", "deoxys", "wormadam", "shaymin", "tornadus", "thundurus",
        "landorus", "kyurem", "meloetta", "hoopa", "lycanroc", "oricorio",
        "wishiwashi", "basculin", "toxtricity", "urshifu", "calyrex",
        "enamorus", "palafin", "tatsugiri", "squawkabilly", "oinkologne",
        "maushold", "indeedee", "meowstic", "aegislash", "zygarde",
        "necrozma", "darmanitan", "basculegion", "gimmighoul", "morpeko",
        "eiscue", "mimikyu", "minior",
        "castform", "burmy", "cherrim", "shellos", "gastrodon",
        "pumpkaboo", "gourgeist"
    )

    fun validateAndSanitize(rawJson: String, teamCount: Int = 0, regionId: Int = 0): Result<Team> {
        // Keeps only the span from the first '{' to the last '}', so text wrapped around the
        // object is dropped. For "Aquí: {…} ¡Listo!" only "{…}" reaches Gson. A string with no
        // brace pair, or with '}' before '{', fails here.
        val jsonStart = rawJson.indexOf('{')
        val jsonEnd = rawJson.lastIndexOf('}')
        if (jsonStart == -1 || jsonEnd == -1 || jsonEnd <= jsonStart) {
            return Result.failure(InvalidJsonException())
        }
        val cleanJson = rawJson.substring(jsonStart, jsonEnd + 1)

        val team = try {
            gson.fromJson(cleanJson, Team::class.java)
        } catch (_: JsonSyntaxException) {
            return Result.failure(InvalidJsonException())
        } catch (_: Exception) {
            return Result.failure(InvalidJsonException())
        }

        // Gson returns null for input such as an empty object body that yields no value, so a null
        // result is reported as invalid JSON rather than passed on.
        if (team == null) return Result.failure(InvalidJsonException())

        // The team name is always assigned from the team count
        team.name = "Equipo automático #${teamCount + 1}"

        var pokemonList = team.pokemon
        if (pokemonList.isNullOrEmpty()) return Result.failure(EmptyTeamException())

        // Enforce max 6 pokemon
        if (pokemonList.size > 6) {
            // Only the first six entries are kept. This happens before per-Pokémon validation, so
            // a nameless entry among the first six still counts toward the limit and can leave
            // fewer than six.
            pokemonList = pokemonList.take(6).toMutableList()
            team.pokemon = pokemonList
        }

        // Entries that validatePokemon rejects are dropped, and the survivors keep their original
        // order.
        val validPokemon = pokemonList.mapNotNull { validatePokemon(it, regionId) }
        if (validPokemon.isEmpty()) return Result.failure(NoValidPokemonException())

        team.pokemon = validPokemon.toMutableList()
        return Result.success(team)
    }

    private fun validatePokemon(p: TeamPokemon, regionId: Int = 0): TeamPokemon? {
        // A blank or missing name is the only reason an entry is rejected. Every other field is
        // overwritten or repaired below.
        if (p.name.isNullOrBlank()) return null

        // Reset fields to fixed defaults
        p.gender = "Sin sexo"
        p.level = 100
        p.type1 = ""
        p.type2 = ""
        p.ability = ""
        p.item = ""

        // Moves: translate to Spanish, drop placeholder text and
        // match against the known move names
        val enMove1 = p.move1 ?: ""
        val enMove2 = p.move2 ?: ""
        val enMove3 = p.move3 ?: ""
        val enMove4 = p.move4 ?: ""

        p.move1 = resolveMoveName(PrireDexDataRepository.translateEnToEs(enMove1))
        p.move2 = resolveMoveName(PrireDexDataRepository.translateEnToEs(enMove2))
        p.move3 = resolveMoveName(PrireDexDataRepository.translateEnToEs(enMove3))
        p.move4 = resolveMoveName(PrireDexDataRepository.translateEnToEs(enMove4))

        // Non-Spanish region: use the display name for that region
        if (regionId != R.id.esRadio) {
            // Empty moves stay empty, so toDisplayName is only called for moves that survived
            // placeholder cleaning.
            p.move1 = if (p.move1.isNullOrEmpty()) p.move1 else PrireDexDataRepository.toDisplayName(enMove1, p.move1, regionId)
            p.move2 = if (p.move2.isNullOrEmpty()) p.move2 else PrireDexDataRepository.toDisplayName(enMove2, p.move2, regionId)
            p.move3 = if (p.move3.isNullOrEmpty()) p.move3 else PrireDexDataRepository.toDisplayName(enMove3, p.move3, regionId)
            p.move4 = if (p.move4.isNullOrEmpty()) p.move4 else PrireDexDataRepository.toDisplayName(enMove4, p.move4, regionId)
        }

        // Don't inject any hardcoded image URL
        p.imageUrl = ""

        // Multi-form Pokémon are referred to by their base name on the wiki
        p.wikiName = resolveWikiName(p.name.orEmpty())

        return p
    }

    /**
     * Resolves the wiki name from a pokemon name.
     * - "Rotom-Lavado" -> "Rotom" (first word is a multi-form pokemon)
     * - Any other name is returned unchanged.
     */
    private fun resolveWikiName(name: String): String {
        val trimmed = name.trim()
        // Hyphens and underscores count as word breaks, and the split stops at two parts. For
        // example, "Rotom-Lavado" becomes ["Rotom", "Lavado"], and since "rotom" is in
        // FORM_POKEMON the result is "Rotom".
        val parts = trimmed.replace(Regex("[-_]"), " ").split(" ", limit = 2)
        // Multi-word: check if first word is a multi-form pokemon
        return if (parts.size > 1 && parts[0].lowercase() in FORM_POKEMON) {
            parts[0]
        } else {
            // This returns the untrimmed input, not the trimmed value, for names that don't match.
            name
        }
    }

    /** Lazy load known move names from the trusted database. */
    private fun ensureCache() {
        // Once the cache is built it is never refreshed, so moves added to the repository later
        // are not seen.
        if (cacheBuilt) return
        val moves = PrireDexDataRepository.getAllMoves()
        // An empty repository leaves cacheBuilt false, so the load is retried on the next call.
        if (moves.isEmpty()) return  // repository not ready yet, try again next call
        for (m in moves) {
            movesExact[m.lowercase()] = m
            movesNormalized[normalize(m)] = m
        }
        cacheBuilt = true
    }

    /** Returns the correct move name from the loaded databases, or the original if not found. */
    private fun resolveMoveName(name: String): String {
        if (name.isBlank()) return ""
        val cleaned = cleanPlaceholder(name)
        if (cleaned.isEmpty()) return ""
        ensureCache()
        // Until the repository has data, names are passed through as they are, with no matching.
        if (movesExact.isEmpty()) return cleaned  // repository not yet initialized
        // An exact case-insensitive match takes priority. The accent-insensitive match only
        // applies when there is no exact one, e.g. "Psiquico" resolves to "Psíquico".
        movesExact[cleaned.lowercase()]?.let { return it }
        movesNormalized[normalize(cleaned)]?.let { return it }
        // Fallback: keep the cleaned name instead of blank
        return cleaned
    }

    /** Strip accents and lowercase for comparison. */
    private fun normalize(s: String): String {
        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // removes those marks, e.g. "Ñ" becomes "N".
        val stripped = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return stripped.lowercase()
    }

    /** Clean placeholder text like "Desconocido" -> "". */
    private fun cleanPlaceholder(s: String): String {
        // The comparison trims and lowercases the value, but a non-placeholder is returned exactly
        // as given.
        return if (s.trim().lowercase() in PLACEHOLDER_VALUES) "" else s
    }

    class InvalidJsonException : Exception("La respuesta no es JSON válido")
    class EmptyTeamException : Exception("El equipo generado está vacío")
    class NoValidPokemonException : Exception("No se encontraron Pokémon válidos en la respuesta")
}
