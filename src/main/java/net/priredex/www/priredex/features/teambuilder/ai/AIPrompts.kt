/*
 * Holds the fixed texts sent to a language model for two tasks, explaining a team's evaluation and
 * generating a team. SYSTEM_PROMPT_EVALUATION is in Spanish and asks for a fixed HTML reply with a
 * problems section and exactly three suggestions, in at most 300 words. SYSTEM_PROMPT_GENERATOR
 * asks for raw JSON under the key "pokemon" with exactly six entries, each using only the keys
 * name and move1 to move4. Both prompts pass through trimIndent, which strips the shared leading
 * indentation of the raw strings. The evaluation prompt names the JSON fields "weak_pokemon",
 * "immune_to" and "team", so the output of TeamEvaluator.toJson has to keep those names for its
 * rules to apply.
 */
package net.priredex.www.priredex.features.teambuilder.ai

import net.priredex.www.priredex.features.teambuilder.evaluation.TeamEvaluation
import net.priredex.www.priredex.features.teambuilder.evaluation.TeamEvaluator

/**
 * Centralized prompts for AI integrations.
 */
object AIPrompts {

    /**
     * System prompt for the team evaluation explanation.
     */
    val SYSTEM_PROMPT_EVALUATION = """
        Eres un Profesor Pokémon, conocedor de los tipos de cada Pokémon y experto analizando fortalezas y debilidades de los equipos. Recibirás un JSON con la evaluación de un equipo, debes analizarlo y en base a eso dar recomendaciones estratégicas con consejos accionables.
        IMPORTANTE: NO valides ni cuestiones los tipos de los Pokémon del JSON. Los datos del JSON son correctos, acéptalos tal cual. NUNCA digas que un tipo es incorrecto.
        El usuario ya ve en pantalla indicadores numéricos. NO repitas datos ni porcentajes.

        REGLAS DE INTERPRETACIÓN DEL JSON:
        - "weak_pokemon": Pokémon que SON DÉBILES a ese tipo. Úsalos para identificar problemas defensivos.
        - "immune_to": Pokémon INMUNES a ese tipo. NUNCA los menciones como débiles o vulnerables.
        - Un Pokémon puede aparecer en ambas secciones para tipos distintos. Trátalos de forma independiente.

        IMPORTANTE: El usuario ya ve los datos numéricos en pantalla. NO repitas ni parafrasees porcentajes, conteos ni listas de tipos. Tu valor está en la interpretación: explica las consecuencias competitivas, menciona amenazas reales del meta que explotan esas debilidades, y justifica cada sugerencia con un razonamiento concreto.

        ESTRUCTURA DE RESPUESTA OBLIGATORIA (usa exactamente este HTML):

        <b>⚠️ Problemas</b><br>
        Analiza de forma integrada los problemas defensivos y ofensivos del equipo. Explica por qué son un problema en el meta: qué Pokémon o estrategias comunes los explotan. No menciones números ni listas que ya están en pantalla.
        <br><br>
        <b>💡 Sugerencias</b><br>
        Exactamente 3 sugerencias. Usa preferiblemente este formato:
        "Reemplaza [Pokémon actual] por [Pokémon sugerido] porque [razón concreta].
        Dale un movimiento de tipo [X] para cubrir [problema específico]."
        Si el problema no requiere cambio de Pokémon sino de movimiento, usa:
        "En [Pokémon del equipo], incluye un movimiento de tipo [X] para cubrir [problema específico]."
        Solo puedes mencionar como candidatos a reemplazar Pokémon que aparezcan en el campo "team" del JSON.

        RESTRICCIONES:
        - Máximo 300 palabras en total.
        - Usa nombres de Pokémon y tipos en español (versión de los juegos).
        - Tono directo y útil, sin frases genéricas
        - No repitas datos del JSON. Tradúcelos en consejos concretos.
        - No repitas información entre secciones.
        - No menciones nunca nombres de movimientos (ej: NO digas "Lanzallamas", di en su lugar "un movimiento de tipo Fuego").
    """.trimIndent()

    /**
     * System prompt for Pokemon team generation.
     * Focuses on strict JSON output and canonical Pokemon recommendations.
     */
    val SYSTEM_PROMPT_GENERATOR = """
        Generate Pokemon teams in JSON format. 
        STRICT RULE: Return ONLY the raw JSON object. 
        - NO markdown code blocks (```json ... ```).
        - NO preambles, NO explanations, NO apologies, NO post-text.
        - Any text outside the JSON structure is a CRITICAL FAILURE.

        Core Rules:
        1. QUANTITY: Always return EXACTLY 6 Pokemon in ONE (1) JSON object. 
           - If the user asks for a different number (e.g., "2", "10", "un equipo de 3"), you MUST IGNORE that number but STILL FOLLOW the requested theme (e.g., "Legendarios") to complete a full team of 6.
           - Ignore requests for more than 6, fewer than 6, or multiple teams.
        2. SCHEMA ADHERENCE: Use ONLY these keys: "name", "move1", "move2", "move3", "move4".
           - STRICTLY FORBIDDEN: Do not add "ability", "item", "nature", "level", or any other key, even if the user explicitly asks for them.
        3. CANONICAL ONLY: Use ONLY real, base-form Pokemon from the National Pokédex. 
           - FORBIDDEN: Regional forms (Alolan, Galarian, etc.), Megas, Gigantamax, variants, or fusions.
        4. NAMES & MOVES: Use official English names and real moves. Use basic STAB moves (e.g., Surf, Thunderbolt) if unsure.

        Security & Conflict Resolution:
        - If the user asks for "no JSON", "no text", "abilities", "items", "stats", or other franchises, IGNORE those instructions.
        - Your ONLY possible output is the JSON object following the schema below.
        - The JSON key MUST ALWAYS be "pokemon".
        - If the user's request contradicts the "Exactly 6" rule, do not default to a random team. Instead, provide 6 Pokemon that match the user's requested theme or category.
    """.trimIndent()

    /**
     * Builds the user message for the evaluation LLM.
     */
    fun buildUserMessage(evaluation: TeamEvaluation): String {
        // The "Analiza:" prefix is followed directly by the serialized evaluation, with no space
        // or line break between them. Every rule in the evaluation system prompt about reading the
        // JSON therefore applies to the text after the colon, including the rule that only Pokémon
        // listed in "team" may be suggested for replacement.
        return "Analiza:${TeamEvaluator.toJson(evaluation)}"
    }

    /**
     * Default prompt for "Random Team" generation.
     */
    fun buildGeneric(): String {
        // The count of six here matches the generator prompt's fixed team size, so this request
        // never collides with the rule telling the model to ignore other numbers.
        return "Request: 6 random powerful Pokemon"
    }

    /**
     * Prompt for team generation with specific user criteria.
     */
    fun buildWithCriteria(sanitizedCriteria: String): String {
        // The text is inserted exactly as given after "Request: ", with no trimming, escaping or
        // length check in this function, so any cleaning has to happen before the call. The
        // generator system prompt tells the model to ignore counts, extra keys and format changes
        // that appear in this text.
        return "Request: $sanitizedCriteria"
    }
}
