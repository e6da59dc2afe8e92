/*
 * Sends a system prompt and a user prompt to a hosted language model and hands back the reply text
 * through callbacks. requestAnalysis first checks the token budget, builds the prompts from a
 * TeamEvaluation, and charges one token only after a reply arrives. requestRaw picks a provider
 * chain by use case. Groq is tried first, then Cerebras, then Gemini, each step running inside the
 * previous step's error callback. The three provider methods build a request body in that
 * provider's JSON format and queue it with Volley. Results come back asynchronously, and only the
 * first provider that returns non-empty text reaches onSuccess.
 */
package net.priredex.www.priredex.features.teambuilder.ai

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.teambuilder.evaluation.TeamEvaluation
import org.json.JSONArray
import org.json.JSONObject

/**
 * Orquestador de clientes de IA para análisis de equipos.
 * Gestiona cascada y control de tokens/cuota.
 */
object AIClientManager {

    /** Override de proveedor para pruebas manuales (null = usa la cascada normal) */
    var debugForce: DebugForce? = null

    /**
     * Passed to DefaultRetryPolicy with zero retries, so each provider gets one attempt of up to
     * 30 seconds before the chain moves on.
     */
    private const val TIMEOUT_MS = 30_000

    /**
     * Solicita análisis de IA para un equipo evaluado.
     * Primero verifica tokens, luego intenta cascade Groq → Cerebras → Gemini.
     *
     * @param context Contexto de Android
     * @param evaluation Resultado de la evaluación local
     * @param onResult Callback con el resultado
     */
    fun requestAnalysis(
        context: Context,
        evaluation: TeamEvaluation,
        onResult: (AIAnalysisResult) -> Unit
    ) {
        // 1. Verificar presupuesto
        val tokenStatus = AITokenManager.getTokenStatus(context)
        // An unlimited status skips the balance check. With a limited status, an available count
        // of 0 or below stops here without any network call.
        if (!tokenStatus.isUnlimited && tokenStatus.available <= 0) {
            onResult(AIAnalysisResult.NoTokens(tokenStatus))
            return
        }

        // 2. Construir prompt
        val userMessage = AIPrompts.buildUserMessage(evaluation)
        // The user message is built once and the same pair of prompts is reused by every provider
        // in the chain.
        val systemPrompt = AIPrompts.SYSTEM_PROMPT_EVALUATION

        // 3. Intentar cascade: Groq → Cerebras → Gemini
        requestRaw(
            context      = context,
            systemPrompt = systemPrompt,
            userPrompt   = userMessage,
            useCase      = AIUseCase.EVALUATOR,
            onSuccess = { text, llmUsed ->
                AITokenManager.consumeToken(context)
                val newStatus = AITokenManager.getTokenStatus(context)
                onResult(AIAnalysisResult.Success(text, newStatus, llmUsed))
            },
            onAllFailed = { errorMsg ->
                onResult(AIAnalysisResult.Error(errorMsg, tokenStatus))
            }
        )
    }

    /**
     * Petición raw con system + user prompt.
     * Cascada Groq → Cerebras → Gemini Flash (cada proveedor con su modelo según el caso de uso).
     * Para pruebas: respeta debugForce si está activo.
     */
    fun requestRaw(
        context      : Context,
        systemPrompt : String,
        userPrompt   : String,
        useCase      : AIUseCase = AIUseCase.EVALUATOR,
        temperature  : Double    = 0.7,
        topP         : Double?   = null,
        jsonMode     : Boolean   = false,
        onSuccess    : (text: String, llmUsed: String) -> Unit,
        onAllFailed  : (errorMsg: String) -> Unit
    ) {
        // When debugForce is set, only the chosen provider runs, with df.model, and there is no
        // fallback. The return below keeps the normal chain from also running.
        debugForce?.let { df ->
            when (df.provider) {
                AIProvider.GROQ     -> requestGroqRaw(context, systemPrompt, userPrompt, df.model, temperature, topP, onSuccess) { e -> onAllFailed("Groq: $e") }
                AIProvider.CEREBRAS -> requestCerebrasRaw(context, systemPrompt, userPrompt, df.model, temperature, topP, onSuccess) { e -> onAllFailed("Cerebras: $e") }
                // Gemini ignores df.model because requestGeminiRaw always uses the model
                // configured in AIConfig.
                AIProvider.GEMINI   -> requestGeminiRaw(context, systemPrompt, userPrompt, temperature, topP, jsonMode, onSuccess) { e -> onAllFailed("Gemini: $e") }
                else                -> {}
            }
            return
        }
        // The two branches have the same shape and differ only in which Groq and Cerebras models
        // they read from AIConfig. The Gemini step is identical in both.
        when (useCase) {
            // Errors are collected through the nested lambdas so the final message lists every
            // failure. For example, it might read "Groq: HTTP 429: …\nCerebras: Clave no
            // configurada\nGemini: HTTP null: sin respuesta".
            AIUseCase.GENERATOR -> requestGroqRaw(context, systemPrompt, userPrompt, AIConfig.groqGeneratorModel, temperature, topP,
                onSuccess = onSuccess,
                onError   = { groqErr ->
                    requestCerebrasRaw(context, systemPrompt, userPrompt, AIConfig.cerebrasGeneratorModel, temperature, topP,
                        onSuccess = onSuccess,
                        onError   = { cerebrasErr ->
                            requestGeminiRaw(context, systemPrompt, userPrompt, temperature, topP, jsonMode,
                                onSuccess = onSuccess,
                                onError   = { geminiErr -> onAllFailed("Groq: $groqErr\nCerebras: $cerebrasErr\nGemini: $geminiErr") }
                            )
                        }
                    )
                }
            )
            AIUseCase.EVALUATOR -> requestGroqRaw(context, systemPrompt, userPrompt, AIConfig.groqEvaluatorModel, temperature, topP,
                onSuccess = onSuccess,
                onError   = { groqErr ->
                    requestCerebrasRaw(context, systemPrompt, userPrompt, AIConfig.cerebrasEvaluatorModel, temperature, topP,
                        onSuccess = onSuccess,
                        onError   = { cerebrasErr ->
                            requestGeminiRaw(context, systemPrompt, userPrompt, temperature, topP, jsonMode,
                                onSuccess = onSuccess,
                                onError   = { geminiErr -> onAllFailed("Groq: $groqErr\nCerebras: $cerebrasErr\nGemini: $geminiErr") }
                            )
                        }
                    )
                }
            )
        }
    }


    // ── Implementaciones por proveedor ────────────────────────────────────────

    /** Groq API — modelo declarado por el caller para distinguir uso generador/evaluador */
    private fun requestGroqRaw(
        context      : Context,
        systemPrompt : String,
        userPrompt   : String,
        model        : String,
        temperature  : Double,
        topP         : Double?,
        onSuccess    : (text: String, llmUsed: String) -> Unit,
        onError      : (errorMsg: String) -> Unit
    ) {
        // Uses the chat-completions format: a system message followed by a user message. The same
        // shape is sent to Cerebras.
        val body = JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().apply {
                put(JSONObject().apply { put("role", "system"); put("content", systemPrompt) })
                put(JSONObject().apply { put("role", "user");   put("content", userPrompt)   })
            })
            put("temperature", temperature)
            // Caps the reply at 2048 tokens. Gemini uses the same limit under maxOutputTokens.
            put("max_tokens",  2048)
            // top_p is sent only when the caller passes a value, so by default the provider's own
            // default applies.
            topP?.let { put("top_p", it) }
        }
        // An anonymous subclass is needed because the JsonObjectRequest constructor cannot set
        // custom headers.
        val request = object : JsonObjectRequest(
            Method.POST,
            AIConfig.GROQ_URL,
            body,
            Response.Listener { response ->
                val text = response.optJSONArray("choices")
                    ?.optJSONObject(0)?.optJSONObject("message")?.optString("content", "") ?: ""
                // The reply is read from choices[0].message.content. A missing field or empty text
                // both count as a failure, so the chain moves on to the next provider. On success,
                // llmUsed is tagged like "groq/<model>".
                if (text.isNotEmpty()) onSuccess(text, "groq/$model")
                else onError("Respuesta vacía")
            },
            Response.ErrorListener { error -> onError(formatError(error)) }
        ) {
            override fun getHeaders(): MutableMap<String, String> = mutableMapOf(
                "Content-Type"  to "application/json",
                "Authorization" to "Bearer ${AIConfig.groqApiKey}"
            )
        }.also { it.retryPolicy = DefaultRetryPolicy(TIMEOUT_MS, 0, 1f) }
        // Adding the request to the queue returns at once. The listeners above fire later with the
        // response or the error.
        VolleyS.getInstance(context)?.requestQueue?.add(request)
    }

    /** Cerebras API — proveedor intermedio, formato OpenAI compatible */
    internal fun requestCerebrasRaw(
        context      : Context,
        systemPrompt : String,
        userPrompt   : String,
        model        : String,
        temperature  : Double,
        topP         : Double?,
        onSuccess    : (text: String, llmUsed: String) -> Unit,
        onError      : (errorMsg: String) -> Unit
    ) {
        // Without a Cerebras key, the request is skipped and the error goes straight to the next
        // step in the chain.
        if (AIConfig.cerebrasApiKey.isEmpty()) { onError("Clave no configurada"); return }

        val body = JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().apply {
                put(JSONObject().apply { put("role", "system"); put("content", systemPrompt) })
                put(JSONObject().apply { put("role", "user");   put("content", userPrompt)   })
            })
            put("temperature", temperature)
            put("max_tokens",  2048)
            topP?.let { put("top_p", it) }
        }
        val request = object : JsonObjectRequest(
            Method.POST,
            AIConfig.CEREBRAS_URL,
            body,
            Response.Listener { response ->
                val text = response.optJSONArray("choices")
                    ?.optJSONObject(0)?.optJSONObject("message")?.optString("content", "") ?: ""
                if (text.isNotEmpty()) onSuccess(text, "cerebras/$model")
                else onError("Respuesta vacía")
            },
            Response.ErrorListener { error -> onError(formatError(error)) }
        ) {
            override fun getHeaders(): MutableMap<String, String> = mutableMapOf(
                "Content-Type"  to "application/json",
                "Authorization" to "Bearer ${AIConfig.cerebrasApiKey}"
            )
        }.also { it.retryPolicy = DefaultRetryPolicy(TIMEOUT_MS, 0, 1f) }
        VolleyS.getInstance(context)?.requestQueue?.add(request)
    }

    /** Gemini Flash API — último recurso en la cascada */
    internal fun requestGeminiRaw(
        context      : Context,
        systemPrompt : String,
        userPrompt   : String,
        temperature  : Double,
        topP         : Double?,
        jsonMode     : Boolean,
        onSuccess    : (text: String, llmUsed: String) -> Unit,
        onError      : (errorMsg: String) -> Unit
    ) {
        // Gemini's format puts the system prompt in system_instruction and the user prompt in a
        // single contents entry, each wrapped in a parts array.
        val body = JSONObject().apply {
            put("system_instruction", JSONObject().apply {
                put("parts", JSONArray().apply {
                    put(JSONObject().apply { put("text", systemPrompt) })
                })
            })
            put("contents", JSONArray().apply {
                put(JSONObject().apply {
                    put("parts", JSONArray().apply {
                        put(JSONObject().apply { put("text", userPrompt) })
                    })
                })
            })
            // Sampling settings are nested under generationConfig here rather than placed at the
            // top level as in the other two providers.
            put("generationConfig", JSONObject().apply {
                put("temperature",    temperature)
                put("maxOutputTokens", 2048)
                topP?.let { put("topP", it) }
                // jsonMode only affects this provider. The Groq and Cerebras requests never
                // receive it.
                if (jsonMode) put("responseMimeType", "application/json")
                // Desactiva el modo thinking (presupuesto 0)
                put("thinkingConfig", JSONObject().apply { put("thinkingBudget", 0) })
            })
        }
        val request = object : JsonObjectRequest(
            Method.POST,
            AIConfig.geminiUrl,
            body,
            Response.Listener { response ->
                val text = response.optJSONArray("candidates")
                    ?.optJSONObject(0)?.optJSONObject("content")
                    ?.optJSONArray("parts")?.optJSONObject(0)
                    ?.optString("text", "") ?: ""
                // The reply is read from candidates[0].content.parts[0].text. Only the first part
                // is used, and an empty result falls through to onError like in the other
                // providers.
                if (text.isNotEmpty()) onSuccess(text, "gemini/${AIConfig.geminiModel}")
                else onError("Respuesta vacía")
            },
            Response.ErrorListener { error -> onError(formatError(error)) }
        ) {
            // Gemini authenticates with the X-goog-api-key header instead of a Bearer token, and
            // AIConfig builds its URL from the current Gemini model.
            override fun getHeaders(): MutableMap<String, String> = mutableMapOf(
                "Content-Type"   to "application/json",
                "X-goog-api-key" to AIConfig.geminiApiKey
            )
        }.also { it.retryPolicy = DefaultRetryPolicy(TIMEOUT_MS, 0, 1f) }
        // If this last step fails, its error message becomes the final entry in the combined
        // message sent to onAllFailed.
        VolleyS.getInstance(context)?.requestQueue?.add(request)
    }

    /**
     * Builds the error string each provider passes to onError, so failures from all three read the
     * same way.
     */
    private fun formatError(error: VolleyError): String {
        val statusCode = error.networkResponse?.statusCode
        // The response body is decoded as UTF-8 and cut to its first 200 characters. If there is
        // no network response at all, for example on a timeout, "sin respuesta" is used instead.
        val body       = error.networkResponse?.data?.let { String(it, Charsets.UTF_8).take(200) } ?: "sin respuesta"
        // statusCode is null when there is no network response, giving "HTTP null: sin respuesta".
        // A server rejection might give "HTTP 401: {…}".
        return "HTTP $statusCode: $body"
    }
}
