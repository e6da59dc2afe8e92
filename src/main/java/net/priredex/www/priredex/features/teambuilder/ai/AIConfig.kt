/*
 * Holds the LLM provider keys, model names, daily token limits and move-cache settings as
 * process-wide values that start at compiled-in defaults. init configures Firebase Remote Config,
 * registers those same defaults with it, then starts a fetch-and-activate. Only when that task
 * succeeds does applyRemoteValues copy the remote values over the fields. The fields are @Volatile
 * with private setters, so reads from other threads see the latest value while only this object
 * writes them. Until the fetch finishes, or if it fails, callers read the defaults, and geminiUrl
 * is rebuilt on each access so it follows geminiModel.
 */
package net.priredex.www.priredex.features.teambuilder.ai

import android.content.Context
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

/**
 * Almacén de configuración de los LLMs, leído desde Firebase Remote Config.
 *
 * Los valores arrancan con los valores por defecto y se sobrescriben con los
 * que devuelva Remote Config tras una descarga exitosa (solo si no están vacíos
 * o son mayores que cero). Si Firebase no responde, se mantienen los valores
 * por defecto.
 */
object AIConfig {

    /**
     * Remote Config parameter names, each paired with a default in init's map and read back in
     * applyRemoteValues, so a new setting needs an entry in all three places.
     */
    private const val KEY_GROQ_API_KEY          = "groq_api_key"
    private const val KEY_CEREBRAS_API_KEY      = "cerebras_api_key"
    private const val KEY_CEREBRAS_EVALUATOR_MODEL = "cerebras_evaluator_model"
    private const val KEY_GEMINI_API_KEY        = "gemini_api_key"
    private const val KEY_GEMINI_MODEL          = "gemini_model"
    private const val KEY_MAX_TOKENS_EVALUATOR  = "max_daily_tokens_evaluator"
    private const val KEY_MAX_TOKENS_GENERATOR  = "max_daily_tokens_generator"
    private const val KEY_GROQ_GENERATOR_MODEL      = "groq_generator_model"
    private const val KEY_GROQ_EVALUATOR_MODEL      = "groq_evaluator_model"
    private const val KEY_CEREBRAS_GENERATOR_MODEL  = "cerebras_generator_model"
    private const val KEY_MOVE_CACHE_VERSION        = "move_cache_version"
    private const val KEY_MOVE_CACHE_INTERVAL_DAYS  = "move_cache_interval_days"

    /**
     * Numeric defaults are Long because Remote Config numeric parameters are registered and read
     * as Long; the public fields convert them with toInt.
     */
    private const val DEFAULT_GROQ_API_KEY             = "YOUR_GROQ_API_KEY"
    private const val DEFAULT_CEREBRAS_API_KEY         = "YOUR_CEREBRAS_API_KEY"
    private const val DEFAULT_CEREBRAS_EVALUATOR_MODEL = "qwen-3-235b-a22b-instruct-2507"
    private const val DEFAULT_GEMINI_API_KEY           = "YOUR_GEMINI_API_KEY"
    private const val DEFAULT_GEMINI_MODEL             = "gemini-2.5-flash"
    private const val DEFAULT_MAX_TOKENS_EVALUATOR     = 5L
    private const val DEFAULT_MAX_TOKENS_GENERATOR     = 10L
    private const val DEFAULT_GROQ_GENERATOR_MODEL     = "llama-3.3-70b-versatile"
    private const val DEFAULT_GROQ_EVALUATOR_MODEL     = "llama-4-scout-17b-16e-instruct"
    private const val DEFAULT_CEREBRAS_GENERATOR_MODEL = "qwen-3-235b-a22b-instruct-2507"
    private const val DEFAULT_MOVE_CACHE_VERSION       = 3L
    private const val DEFAULT_MOVE_CACHE_INTERVAL_DAYS = 30L

    // ── URLs de API (fijas por proveedor) ────────────────────────────────────────

    const val GROQ_URL         = "https://api.groq.com/openai/v1/chat/completions"
    const val CEREBRAS_URL     = "https://api.cerebras.ai/v1/chat/completions"
    /**
     * Holds no model segment; geminiUrl appends the current model and the generateContent action.
     */
    const val GEMINI_BASE_URL  = "https://generativelanguage.googleapis.com/v1beta/models"

    // ── Valores de configuración (mutables, se actualizan desde Remote Config) ───

    @Volatile var groqApiKey: String               = DEFAULT_GROQ_API_KEY;                   private set
    @Volatile var groqGeneratorModel: String       = DEFAULT_GROQ_GENERATOR_MODEL;           private set
    @Volatile var groqEvaluatorModel: String       = DEFAULT_GROQ_EVALUATOR_MODEL;           private set
    @Volatile var cerebrasApiKey: String           = DEFAULT_CEREBRAS_API_KEY;               private set
    @Volatile var cerebrasGeneratorModel: String   = DEFAULT_CEREBRAS_GENERATOR_MODEL;       private set
    @Volatile var cerebrasEvaluatorModel: String   = DEFAULT_CEREBRAS_EVALUATOR_MODEL;       private set
    @Volatile var geminiApiKey: String             = DEFAULT_GEMINI_API_KEY;                 private set
    @Volatile var geminiModel: String              = DEFAULT_GEMINI_MODEL;                   private set
    /**
     * Per-role daily limits; applyRemoteValues replaces them only with a remote value above zero,
     * so a remote zero or negative value keeps the current limit.
     */
    @Volatile var maxTokensEvaluator: Int          = DEFAULT_MAX_TOKENS_EVALUATOR.toInt();   private set
    @Volatile var maxTokensGenerator: Int          = DEFAULT_MAX_TOKENS_GENERATOR.toInt();   private set
    // Versión del caché local de movimientos.
    @Volatile var moveCacheVersion: Int            = DEFAULT_MOVE_CACHE_VERSION.toInt();       private set
    // Intervalo en días del caché local de movimientos.
    @Volatile var moveCacheIntervalDays: Int       = DEFAULT_MOVE_CACHE_INTERVAL_DAYS.toInt(); private set

    /** URL completa construida con el modelo de Gemini actual. */
    val geminiUrl: String get() = "$GEMINI_BASE_URL/$geminiModel:generateContent"

    /**
     * Returns before any remote value arrives, because the completion listener runs
     * asynchronously; values read right after this call are still the defaults.
     */
    fun init(context: Context) {
        val remoteConfig = Firebase.remoteConfig

        // Within this 3600-second window Remote Config serves its cached values instead of
        // downloading again, so repeated init calls do not each hit the network.
        remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                // Intervalo mínimo de 1 hora entre descargas
                minimumFetchIntervalInSeconds = 3600L
            }
        )

        // With these defaults registered, getString and getLong return them for keys missing from
        // the remote template, so applyRemoteValues writes the defaults back instead of an empty
        // string or zero.
        remoteConfig.setDefaultsAsync(
            mapOf(
                KEY_GROQ_API_KEY           to DEFAULT_GROQ_API_KEY,
                KEY_GROQ_GENERATOR_MODEL   to DEFAULT_GROQ_GENERATOR_MODEL,
                KEY_GROQ_EVALUATOR_MODEL   to DEFAULT_GROQ_EVALUATOR_MODEL,
                KEY_CEREBRAS_API_KEY       to DEFAULT_CEREBRAS_API_KEY,
                KEY_CEREBRAS_GENERATOR_MODEL to DEFAULT_CEREBRAS_GENERATOR_MODEL,
                KEY_CEREBRAS_EVALUATOR_MODEL to DEFAULT_CEREBRAS_EVALUATOR_MODEL,
                KEY_GEMINI_API_KEY         to DEFAULT_GEMINI_API_KEY,
                KEY_GEMINI_MODEL           to DEFAULT_GEMINI_MODEL,
                KEY_MAX_TOKENS_EVALUATOR   to DEFAULT_MAX_TOKENS_EVALUATOR,
                KEY_MAX_TOKENS_GENERATOR   to DEFAULT_MAX_TOKENS_GENERATOR,
                KEY_MOVE_CACHE_VERSION       to DEFAULT_MOVE_CACHE_VERSION,
                KEY_MOVE_CACHE_INTERVAL_DAYS to DEFAULT_MOVE_CACHE_INTERVAL_DAYS
            )
        )

        // A failed or unsuccessful task skips applyRemoteValues, leaving every field at whatever
        // value it already held.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Runs on the listener's thread, not on the caller of init, which is why the
                // fields are volatile.
                applyRemoteValues(remoteConfig)
            }
        }
    }

    /**
     * Each key is applied on its own, so a bad value for one setting leaves the others unaffected;
     * strings must be non-empty and numbers greater than zero to be taken.
     */
    private fun applyRemoteValues(rc: FirebaseRemoteConfig) {
        rc.getString(KEY_GROQ_API_KEY).takeIf { it.isNotEmpty() }?.let           { groqApiKey = it }
        rc.getString(KEY_GROQ_GENERATOR_MODEL).takeIf { it.isNotEmpty() }?.let   { groqGeneratorModel = it }
        rc.getString(KEY_GROQ_EVALUATOR_MODEL).takeIf { it.isNotEmpty() }?.let   { groqEvaluatorModel = it }
        rc.getString(KEY_CEREBRAS_API_KEY).takeIf { it.isNotEmpty() }?.let       { cerebrasApiKey = it }
        rc.getString(KEY_CEREBRAS_GENERATOR_MODEL).takeIf { it.isNotEmpty() }?.let { cerebrasGeneratorModel = it }
        rc.getString(KEY_CEREBRAS_EVALUATOR_MODEL).takeIf { it.isNotEmpty() }?.let { cerebrasEvaluatorModel = it }
        rc.getString(KEY_GEMINI_API_KEY).takeIf { it.isNotEmpty() }?.let         { geminiApiKey = it }
        rc.getString(KEY_GEMINI_MODEL).takeIf { it.isNotEmpty() }?.let           { geminiModel = it }
        // Example: a remote max_daily_tokens_evaluator of 0 fails the check and maxTokensEvaluator
        // stays at 5 by default, while a remote 8 sets it to 8.
        rc.getLong(KEY_MAX_TOKENS_EVALUATOR).takeIf { it > 0L }?.let            { maxTokensEvaluator = it.toInt() }
        rc.getLong(KEY_MAX_TOKENS_GENERATOR).takeIf { it > 0L }?.let            { maxTokensGenerator = it.toInt() }
        // moveCacheVersion and moveCacheIntervalDays follow the same rule, so a remote zero cannot
        // reset the cache version or produce a zero-day interval.
        rc.getLong(KEY_MOVE_CACHE_VERSION).takeIf { it > 0L }?.let                { moveCacheVersion = it.toInt() }
        rc.getLong(KEY_MOVE_CACHE_INTERVAL_DAYS).takeIf { it > 0L }?.let          { moveCacheIntervalDays = it.toInt() }
    }
}
