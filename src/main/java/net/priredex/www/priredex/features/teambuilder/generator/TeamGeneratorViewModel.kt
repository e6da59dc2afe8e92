/*
 * Generates a team from a language model reply, then fills in images and types from the wiki API
 * before reporting a GeneratorResult. generate checks and spends a token, builds a prompt and
 * calls AIClientManager; a reply goes to handleLlmResponse, which validates it with
 * TeamJsonValidator and then runs resolveImageUrls followed by resolveTypes, so types are fetched
 * only for members still left after wiki-missing ones are removed. Each resolver sends one Volley
 * request per member and counts down a pending counter, calling onDone when the last reply
 * arrives. A failed model call gives the token back by decrementing the stored used count.
 */
package net.priredex.www.priredex.features.teambuilder.generator

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.teambuilder.ai.AIClientManager
import net.priredex.www.priredex.features.teambuilder.ai.AIPrompts
import net.priredex.www.priredex.features.teambuilder.ai.AITokenManager
import net.priredex.www.priredex.features.teambuilder.ai.AIUseCase
import net.priredex.www.priredex.features.teambuilder.data.Team
import net.priredex.www.priredex.features.teambuilder.data.TeamPokemon
import java.net.URLEncoder

/**
 * TeamGeneratorViewModel: cerebro del generador AI.
 * 
 * Recibe una petición (input del usuario + número de Pokémon del equipo),
 * consume un token, llama al AIClientManager, parsea y sanitiza el JSON,
 * resuelve las imágenes y los tipos desde la API de PrireDex, y retorna el resultado.
 */
object TeamGeneratorViewModel {

    fun generate(
        context: Context,
        userInput: String,
        teamCount: Int,
        onResult: (GeneratorResult) -> Unit
    ) {
        // Unlimited status skips the count; otherwise zero or fewer available tokens stops here
        // with NoTokens and no model call.
        val status = AITokenManager.getTokenStatus(context, "team_generator")
        if (!status.isUnlimited && status.available <= 0) {
            onResult(GeneratorResult.NoTokens(status))
            return
        }

        var prompt: String
        if (!userInput.isBlank()) {
            // The 200-character cap applies before trimming, so leading spaces count toward it;
            // input of only spaces takes the generic branch.
            val safe = userInput.take(200).trim()
            prompt = AIPrompts.buildWithCriteria(safe)
        } else {
            prompt = AIPrompts.buildGeneric()
        }

        // The token is spent before the request; only onAllFailed refunds it, so a reply that
        // later fails validation still costs a token.
        AITokenManager.consumeToken(context, "team_generator")

        AIClientManager.requestRaw(
            context = context,
            systemPrompt = AIPrompts.SYSTEM_PROMPT_GENERATOR,
            userPrompt = prompt,
            useCase = AIUseCase.GENERATOR,
            temperature = 0.9,
            topP = 0.95,
            true,
            onSuccess = { text, llm ->
                handleLlmResponse(text, llm, teamCount, context, onResult)
            },
            onAllFailed = { error ->
                refundToken(context)
                var errorMsg = error
                val newStatus = AITokenManager.getTokenStatus(context, "team_generator")
                if (!newStatus.isUnlimited) {
                    // The status is read after the refund; unlimited status keeps the client's raw
                    // error text, all others get this generic message.
                    errorMsg = "No se pudo generar el equipo. Intenta de nuevo."
                }
                onResult(GeneratorResult.Error(errorMsg, false))
            }
        )
    }

    private fun handleLlmResponse(
        rawText: String,
        llm: String,
        teamCount: Int,
        context: Context,
        onResult: (GeneratorResult) -> Unit
    ) {
        // A blank reply stops before validation, and it is the only error here built with true as
        // the second argument.
        if (rawText.isBlank()) {
            onResult(GeneratorResult.Error("No se recibió respuesta.", true))
            return
        }

        // Region defaults to 0 when unset and goes to the validator together with teamCount.
        var regionSelection = context.getSharedPreferences("mypref", Context.MODE_PRIVATE).getInt("regionSelection", 0)
        var validationResult = TeamJsonValidator.validateAndSanitize(rawText, teamCount, regionSelection)

        var validationError = validationResult.exceptionOrNull()
        if (validationError == null) {
            var generatedTeam = validationResult.getOrThrow()

            // Order matters: image lookup may remove members, type lookup then runs on what
            // remains, and only then is the token status re-read for the result.
            resolveImageUrls(context, generatedTeam) {
                resolveTypes(context, generatedTeam) {
                var updatedStatus = AITokenManager.getTokenStatus(context, "team_generator")

                if (generatedTeam.pokemon.isEmpty()) {
                    onResult(GeneratorResult.Error("No se pudo generar un equipo válido. Intenta de nuevo.", false))
                    return@resolveTypes
                }

                // The threshold is a fixed 6, not teamCount. For example, teamCount 6 with 2
                // removed gives PartialSuccess with 4, and a full team of 3 is also reported as
                // partial.
                if (generatedTeam.pokemon.size < 6) {
                    onResult(GeneratorResult.PartialSuccess(generatedTeam, generatedTeam.pokemon.size, updatedStatus, llm))
                    return@resolveTypes
                }

                onResult(GeneratorResult.Success(generatedTeam, updatedStatus, llm))
                }
            }
        } else {
            // Unlimited status gets a diagnostic message with the validator's message, the reply
            // length and its first 1500 characters; other users get a generic message.
            var parseErrorMsg: String = if (!AITokenManager.getTokenStatus(context, "team_generator").isUnlimited) {
                "No se pudo procesar la respuesta. Intenta de nuevo."
            } else {
                "Parse error: ${validationError.message}\nLen:${rawText.length}\nRaw: ${rawText.take(1500)}"
            }
            onResult(GeneratorResult.Error(parseErrorMsg, false))
        }
    }

    private fun resolveImageUrls(
        context: Context,
        team: Team,
        onDone: () -> Unit
    ) {
        // Only members without an imageUrl are queried, so a member that already has one is never
        // checked against the wiki and cannot be removed.
        val toResolve = team.pokemon.filter { it.imageUrl.isEmpty() }
        if (toResolve.isEmpty()) {
            onDone()
            return
        }

        // Track pokémon that don't exist in the wiki
        val invalidPokemon = mutableSetOf<TeamPokemon>()
        // Both the success and error callbacks decrement this counter, so onDone runs once after
        // the final reply whatever its outcome.
        var pending = toResolve.size
        for (tp in toResolve) {
            // wikiName is preferred; name is used when wikiName is empty.
            var imgQuery = tp.wikiName.ifEmpty { tp.name }
            val encoded = URLEncoder.encode(imgQuery, "UTF-8")
            val url = "https://www.priredex.net/api.php?action=query&titles=${encoded}&prop=pageimages&pithumbsize=200&format=json"

            val req = JsonObjectRequest(url, null,
                { response ->
                    try {
                        var query = response.optJSONObject("query")
                        var pages = query?.optJSONObject("pages")
                        if (pages != null) {
                            // One title is sent per request, so only the first page key is read;
                            // an empty pages object throws here and is swallowed, leaving the
                            // member unchanged.
                            var pageKey = pages.keys().next()
                            var pageObj = pages.optJSONObject(pageKey)
                            // pageObj contains "missing" if the title doesn't exist in the wiki
                             if (pageObj != null && pageObj.has("missing")) {
                                // Pokémon no existe en el wiki → marcar para eliminar
                                synchronized(invalidPokemon) { invalidPokemon.add(tp) }
                            } else {
                                // Page exists, get thumbnail (may be empty if no image)
                                var thumbnail = pageObj?.optJSONObject("thumbnail")
                                var src = thumbnail?.optString("source", "") ?: ""
                                // An empty thumbnail source leaves imageUrl empty and keeps the
                                // member.
                                if (src.length > 0) tp.imageUrl = src
                            }
                        }
                    } catch (_ignore: Exception) {
                    }
                    // The decrement comes after the try block, so parse failures still count as
                    // answered.
                    pending--
                    if (pending == 0) {
                        // Filter out Pokémon that don't exist in the wiki
                        if (invalidPokemon.isNotEmpty()) {
                            // Removal waits until every reply is in, so the list is changed only
                            // once, just before onDone.
                            team.pokemon.removeAll(invalidPokemon)
                        }
                        onDone()
                    }
                },
                { _ ->
                    pending--
                    if (pending == 0) {
                        // A network error does not mark the member invalid; only an explicit
                        // "missing" page removes it.
                        if (invalidPokemon.isNotEmpty()) {
                            team.pokemon.removeAll(invalidPokemon)
                        }
                        onDone()
                    }
                })
            // Each request has a 10-second timeout and no retries.
            req.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
            VolleyS.getInstance(context)?.requestQueue?.add(req)
        }
    }

    /** Fetch tipo1/tipo2 from wikitext intro section via action=parse. */
    private fun resolveTypes(
        context: Context,
        team: Team,
        onDone: () -> Unit
    ) {
        if (team.pokemon.isEmpty()) {
            onDone()
            return
        }
        // Counts the members left after image resolution; each sends one parse request.
        var pending = team.pokemon.size
        for (tp in team.pokemon) {
            var pageName = tp.wikiName.ifEmpty { tp.name }
            val encoded = URLEncoder.encode(pageName, java.nio.charset.StandardCharsets.UTF_8.toString())
            // Section 0 is the intro of the page, where the regexes below look for tipo1 and
            // tipo2.
            val url = "https://www.priredex.net/api.php?action=parse&page=${encoded}&prop=wikitext&section=0&format=json"

            val req = JsonObjectRequest(
                url, null,
                { response ->
                    try {
                        var parseObj = response.optJSONObject("parse")
                        var wikitext = parseObj?.optJSONObject("wikitext")?.optString("*", "") ?: ""
                        // The captured value runs to the end of the line because dot does not
                        // match a newline, so "| tipo1 = Fuego" yields "Fuego"; a missing field
                        // yields an empty string.
                        var tipo1 = Regex("""\|\s*tipo1\s*=\s*(.+)""").find(wikitext)?.groupValues?.get(1)?.trim() ?: ""
                        var tipo2 = Regex("""\|\s*tipo2\s*=\s*(.+)""").find(wikitext)?.groupValues?.get(1)?.trim() ?: ""
                        // Both types are overwritten on every successful reply, even with empty
                        // strings.
                        tp.type1 = tipo1
                        tp.type2 = tipo2
                    } catch (_ignore: Exception) {
                    }
                    pending--
                    if (pending == 0) onDone()
                },
                { _ ->
                    pending--
                    if (pending == 0) onDone()
                }
            )
            req.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
            VolleyS.getInstance(context)?.requestQueue?.add(req)
        }
    }

    /**
     * Writes straight to the "team_generator" preferences, without going through AITokenManager.
     */
    private fun refundToken(context: Context) {
        val prefs = context.getSharedPreferences("team_generator", Context.MODE_PRIVATE)
        val used = prefs.getInt("ai_tokens_used", 0)
        // The count never goes below zero, and apply saves the change asynchronously.
        if (used > 0) prefs.edit().putInt("ai_tokens_used", used - 1).apply()
    }
}
