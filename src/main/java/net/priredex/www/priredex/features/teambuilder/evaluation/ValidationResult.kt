package net.priredex.www.priredex.features.teambuilder.evaluation

/**
 * Outcome of [TeamValidator.validate]: evaluate, evaluate after showing warnings, or do not
 * evaluate at all.
 */
sealed class ValidationResult {
    /**
     * Valid has no data, so one shared instance serves every call, and `is` and `==` both match
     * it.
     */
    object Valid : ValidationResult()

    /** The team can be evaluated, but these points make the result less complete. */
    data class Warning(val messages: List<String>) : ValidationResult()

    /** The team cannot be evaluated, for this reason. */
    data class Blocked(val reason: String) : ValidationResult()
}
