// Stand-in for the AI chat APIs the team builder calls (Groq and Cerebras chat completions,
// Gemini generateContent), used by the tests and the start command. No language model answers
// here: the reply is built from the request. For the analysis prompt ("Analiza:<evaluation
// JSON>") it is a short HTML summary of that JSON; for the generator prompt it is a team JSON of
// Pokémon and moves (English names) taken from the wiki data, following the requested types or
// Pokémon and the count the system prompt asks for. Any non-empty key is accepted.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.jsoup.Jsoup
import stubs.WikiData.Companion.fold

class AiStandIn(private val data: WikiData) {

    private class Move(val type: String, val english: String, val category: String)

    fun handle(req: Request): Response {
        val gemini = req.host == "generativelanguage.googleapis.com"
        val model = when {
            gemini -> GEMINI_PATH.matchEntire(req.path)?.groupValues?.get(1)
            req.path == (if (req.host == "api.groq.com") "/openai/v1/chat/completions" else "/v1/chat/completions") -> ""
            else -> null
        } ?: return error(404, "Unknown path ${req.path}")
        if (req.method != "POST") return error(405, "Method not allowed")
        val key = if (gemini) req.headers["x-goog-api-key"] ?: req.param("key") else req.headers["authorization"]?.removePrefix("Bearer")?.trim()
        if (key.isNullOrBlank()) return error(401, "Missing API key")
        val body = try { JsonParser.parseString(req.body).asJsonObject } catch (e: Exception) { return error(400, "Invalid JSON body") }
        val system: String
        val user: String
        if (gemini) {
            system = texts(body.getAsJsonObject("system_instruction"))
            user = body.getAsJsonArray("contents")?.lastOrNull()?.let { texts(it.asJsonObject) }.orEmpty()
        } else {
            val messages = body.getAsJsonArray("messages")?.map { it.asJsonObject }.orEmpty()
            system = messages.filter { it["role"]?.asString == "system" }.joinToString("\n") { it["content"].asString }
            user = messages.lastOrNull { it["role"]?.asString == "user" }?.get("content")?.asString.orEmpty()
        }
        val reply = if (user.trimStart().startsWith("Analiza:")) analysis(user.substringAfter("Analiza:")) else team(system, user)
        /**
         * Token counts are whitespace-separated pieces here, while the real chat APIs count the
         * model's own tokens.
         */
        val promptTokens = (system + " " + user).split(Regex("\\s+")).size
        val replyTokens = reply.split(Regex("\\s+")).size
        return if (gemini) Response.json(mapOf(
            "candidates" to listOf(mapOf("content" to mapOf("parts" to listOf(mapOf("text" to reply)), "role" to "model"),
                "finishReason" to "STOP", "index" to 0)),
            "usageMetadata" to mapOf("promptTokenCount" to promptTokens, "candidatesTokenCount" to replyTokens,
                "totalTokenCount" to promptTokens + replyTokens),
            "modelVersion" to model))
        else Response.json(mapOf(
            "id" to "chatcmpl-${reply.hashCode().toUInt()}", "object" to "chat.completion",
            "created" to System.currentTimeMillis() / 1000, "model" to (body["model"]?.asString ?: ""),
            "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to reply), "finish_reason" to "stop")),
            "usage" to mapOf("prompt_tokens" to promptTokens, "completion_tokens" to replyTokens, "total_tokens" to promptTokens + replyTokens)))
    }

    /** The evaluation's problems and three suggestions, in the HTML layout the evaluation prompt asks for. */
    private fun analysis(json: String): String {
        val e = try { JsonParser.parseString(json).asJsonObject } catch (ex: Exception) { JsonObject() }
        val team = e.getAsJsonArray("team")?.map { it.asJsonObject }.orEmpty()
            .map { it["name"].asString to it.getAsJsonArray("types").map { t -> t.asString } }
        val defensive = e.getAsJsonObject("defensive") ?: JsonObject()
        val critical = defensive.getAsJsonArray("critical_weaknesses")?.map { it.asJsonObject }.orEmpty()
            .map { it["type"].asString to (it.getAsJsonArray("weak_pokemon")?.map { p -> p.asString }.orEmpty()) }
        val moderate = defensive.getAsJsonArray("moderate_weaknesses")?.map { it.asJsonObject["type"].asString }.orEmpty()
        val uncovered = e.getAsJsonObject("offensive")?.getAsJsonArray("unc")?.map { it.asString }.orEmpty()
        val balance = e.getAsJsonObject("move_balance")
        val physical = balance?.get("physical")?.asInt ?: 0
        val special = balance?.get("special")?.asInt ?: 0

        val problems = mutableListOf<String>()
        critical.forEach { (type, weak) ->
            problems += "El tipo $type pone en apuros a ${join(weak)} a la vez: un solo atacante de ese tipo puede debilitar a varios miembros seguidos."
        }
        if (critical.isEmpty() && moderate.isNotEmpty())
            problems += "Las debilidades a ${join(moderate)} se reparten por el equipo y obligan a cambiar de Pokémon a menudo."
        if (uncovered.isNotEmpty())
            problems += "Ningún ataque es eficaz contra ${join(uncovered)}, así que los rivales de esos tipos pueden quedarse en el campo sin presión."
        if (physical == 0 && special > 0) problems += "Todos los ataques son especiales: un rival con mucha defensa especial los frena."
        if (special == 0 && physical > 0) problems += "Todos los ataques son físicos: un rival con mucha defensa los frena."
        if (problems.isEmpty()) problems += "El equipo no muestra debilidades graves ni huecos en su cobertura."

        val suggestions = mutableListOf<String>()
        critical.forEach { (type, weak) ->
            weak.firstOrNull()?.let { suggestions += "Reemplaza $it por un Pokémon que resista el tipo $type porque ahora ese tipo golpea a varios miembros del equipo." }
        }
        uncovered.forEachIndexed { i, type ->
            team.getOrNull(i % maxOf(team.size, 1))?.let { suggestions += "En ${it.first}, incluye un movimiento eficaz contra el tipo $type para cubrir ese hueco." }
        }
        team.forEach { (name, types) ->
            types.firstOrNull()?.let { suggestions += "En $name, incluye un movimiento de tipo $it para aprovechar su propio tipo." }
        }
        return "<b>⚠️ Problemas</b><br>\n" + problems.joinToString(" ") + "\n<br><br>\n<b>💡 Sugerencias</b><br>\n" +
            suggestions.take(3).mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("<br>\n")
    }

    /** A team of the wiki's Pokémon with moves of their types, as the generator prompt's JSON schema. */
    private fun team(system: String, user: String): String {
        val count = Regex("EXACTLY (\\d+)").find(system)?.groupValues?.get(1)?.toIntOrNull() ?: 6
        val request = fold(user.substringAfter("Request:"))
        val pokemon = data.pages.mapNotNull { p ->
            val t1 = TIPO1.find(p.wikitext)?.groupValues?.get(1)?.trim() ?: return@mapNotNull null
            p.title to listOfNotNull(t1, TIPO2.find(p.wikitext)?.groupValues?.get(1)?.trim())
        }
        val types = TYPE_WORDS.filter { (word, _) -> Regex("\\b$word\\b").containsMatchIn(request) }.values.toSet()
        val named = pokemon.filter { Regex("\\b${Regex.escape(fold(it.first))}\\b").containsMatchIn(request) }
        val chosen = (named + pokemon.filter { p -> types.isEmpty() || p.second.any { fold(it) in types } }).distinct().take(count)
        val moves = moves()
        return Json.write(mapOf("pokemon" to chosen.map { (name, own) ->
            val attacks = moves.filter { m -> own.any { fold(it) == fold(m.type) } && m.category != "Estado" } +
                moves.filter { fold(it.type) == "normal" && it.category != "Estado" } + moves.filter { it.category == "Estado" }
            val picked = attacks.map { it.english }.distinct().take(4)
            linkedMapOf("name" to name) + (1..4).associate { "move$it" to picked.getOrElse(it - 1) { "" } }
        }))
    }

    /** The moves table of the wiki's move list: type, English name and category of each row. */
    private fun moves(): List<Move> {
        val page = data.get("Lista de movimientos por generación") ?: return emptyList()
        return Jsoup.parse(data.render(page, "www.priredex.net").html).select("tr").map { it.select("td") }.filter { it.size >= 6 }
            .map { cells ->
                val type = cells[2].selectFirst("img")?.attr("alt")?.takeIf { it.isNotBlank() } ?: cells[2].text()
                Move(type.trim(), cells[5].text().trim(), cells[3].text().trim())
            }.filter { it.english.isNotEmpty() && it.english != "—" }
    }

    private fun texts(holder: JsonObject?): String =
        holder?.getAsJsonArray("parts")?.joinToString("\n") { it.asJsonObject["text"]?.asString.orEmpty() }.orEmpty()

    private fun join(items: List<String>) = if (items.size < 2) items.joinToString() else items.dropLast(1).joinToString(", ") + " y " + items.last()

    private fun error(status: Int, message: String) = Response.json(mapOf("error" to mapOf("message" to message, "code" to status)), status)

    companion object {
        private val GEMINI_PATH = Regex("/v1beta/models/([^/:]+):generateContent")
        private val TIPO1 = Regex("""\|\s*tipo1\s*=\s*(.+)""")
        private val TIPO2 = Regex("""\|\s*tipo2\s*=\s*(.+)""")
        private val TYPE_WORDS = mapOf("normal" to "normal", "fuego" to "fuego", "fire" to "fuego", "agua" to "agua",
            "water" to "agua", "electrico" to "electrico", "electric" to "electrico", "planta" to "planta", "grass" to "planta",
            "hielo" to "hielo", "ice" to "hielo", "lucha" to "lucha", "fighting" to "lucha", "veneno" to "veneno",
            "poison" to "veneno", "tierra" to "tierra", "ground" to "tierra", "volador" to "volador", "flying" to "volador",
            "psiquico" to "psiquico", "psychic" to "psiquico", "bicho" to "bicho", "bug" to "bicho", "roca" to "roca",
            "rock" to "roca", "fantasma" to "fantasma", "ghost" to "fantasma", "dragon" to "dragon", "siniestro" to "siniestro",
            "dark" to "siniestro", "acero" to "acero", "steel" to "acero", "hada" to "hada", "fairy" to "hada")
    }
}
