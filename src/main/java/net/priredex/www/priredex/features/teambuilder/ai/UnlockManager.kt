/*
 * Keeps an unlimited-access flag in the "team_evaluator" preferences file. A code is hashed with
 * SHA-256 and checked against a fixed set of hex digests, a match sets the flag, revoke clears it,
 * and isUnlimited reads it with false as the default.
 */
package net.priredex.www.priredex.features.teambuilder.ai

import android.content.Context
import java.security.MessageDigest

object UnlockManager {

    // SHA-256 hashes (lowercase hex) of the accepted unlock codes.
    private val validCodeHashes = setOf(
        "edcf02607089ce5dabeab8ec93c74e8af4914362380539700a701b8617ba09f4",
    )

    /**
     * The input is trimmed before hashing, and each byte becomes two lowercase hex digits to match
     * the stored digests.
     */
    fun validateCode(input: String): Boolean {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.trim().toByteArray())
        val hexString = digest.joinToString("") { "%02x".format(it) }

        return validCodeHashes.contains(hexString)
    }

    fun unlock(context: Context, code: String): Boolean {
        if (validateCode(code)) {
            context.getSharedPreferences("team_evaluator", Context.MODE_PRIVATE)
                .edit().putBoolean("is_unlimited_user", true).apply()
            return true
        }
        return false
    }

    fun revoke(context: Context) {
        context.getSharedPreferences("team_evaluator", Context.MODE_PRIVATE)
            .edit().putBoolean("is_unlimited_user", false).apply()
    }

    /**
     * AITokenManager checks this first, so a true flag bypasses both module limits.
     */
    fun isUnlimited(context: Context): Boolean {
        return context
            .getSharedPreferences("team_evaluator", Context.MODE_PRIVATE)
            .getBoolean("is_unlimited_user", false)
    }

    private const val PREF_NAME = "team_evaluator"
    private const val PREF_KEY = "is_unlimited_user"
}
