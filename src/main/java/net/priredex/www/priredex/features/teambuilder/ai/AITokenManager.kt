package net.priredex.www.priredex.features.teambuilder.ai

import android.content.Context
import java.time.LocalDate

/**
 * Manages the daily token limit for AI features.
 * Tokens reset automatically at midnight (YYYY-MM-DD date check).
 * Unlimited users skip all token checks.
 */
object AITokenManager {

    /** SharedPreferences name for the evaluator (Explain This Team). */
    const val PREF_EVALUATOR = "team_evaluator"

    /** SharedPreferences name for the generator (Generate Team from Criteria). */
    const val PREF_GENERATOR = "team_generator"

    /**
     * These keys live inside each module's own preferences file, so the evaluator and generator
     * count usage separately.
     */
    private const val PREF_TOKENS_USED = "ai_tokens_used"
    private const val PREF_TOKENS_DATE = "ai_tokens_date"

    /**
     * Gets the max tokens for a specific module.
     */
    private fun maxTokensFor(prefName: String): Int {
        // Any name other than PREF_GENERATOR, including unknown ones, gets the evaluator limit.
        return if (prefName == PREF_GENERATOR) AIConfig.maxTokensGenerator else AIConfig.maxTokensEvaluator
    }

    /**
     * Represents the current state of the user's daily token quota.
     *
     * @property used Number of tokens consumed today.
     * @property limit Daily limit for the module.
     * @property available Remaining tokens available for today.
     * @property isUnlimited Whether the user has unlimited access.
     */
    data class TokenStatus(
        val used: Int,
        val limit: Int,
        val available: Int,
        val isUnlimited: Boolean
    )

    /**
     * Gets the current token status, resetting count if a new day has started.
     *
     * @param context Application context.
     * @param prefName The SharedPreferences file to use (default: [PREF_EVALUATOR]).
     * @return The user's current [TokenStatus].
     */
    fun getTokenStatus(context: Context, prefName: String = PREF_EVALUATOR): TokenStatus {
        val limit = maxTokensFor(prefName)
        /**
         * Unlimited users always report zero used and the full limit available, without reading
         * the stored count.
         */
        if (UnlockManager.isUnlimited(context)) {
            return TokenStatus(0, limit, limit, true)
        }
        val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val savedDate = prefs.getString(PREF_TOKENS_DATE, "") ?: ""
        /**
         * The ISO local date (yyyy-MM-dd) follows the device clock and time zone. Changing either
         * moves the reset point.
         */
        val today = LocalDate.now().toString()

        // New day -> counter resets automatically
        val used = if (savedDate != today) 0 else prefs.getInt(PREF_TOKENS_USED, 0)

        /**
         * available can be negative if the limit drops below a count already stored today. For
         * example, used 5 with limit 3 gives -2.
         */
        return TokenStatus(
            used = used,
            limit = limit,
            available = limit - used,
            isUnlimited = false
        )
    }

    /**
     * Attempts to consume one token.
     *
     * @param context Application context.
     * @param prefName The SharedPreferences file to use (default: [PREF_EVALUATOR]).
     * @return `true` if a token was consumed, `false` if the daily limit is reached.
     */
    fun consumeToken(context: Context, prefName: String = PREF_EVALUATOR): Boolean {
        if (UnlockManager.isUnlimited(context)) return true

        val status = getTokenStatus(context, prefName)
        // Using <= rather than == also rejects the negative case.
        if (status.available <= 0) return false

        // The date is written together with the count. The first use on a new day therefore stores
        // today and 1, replacing the old day's total.
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .edit()
            .putInt(PREF_TOKENS_USED, status.used + 1)
            .putString(PREF_TOKENS_DATE, LocalDate.now().toString())
            .apply()

        return true
    }
}
