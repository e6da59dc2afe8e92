package net.priredex.www.priredex.features.teambuilder.ai

/**
 * Supported AI providers.
 */
enum class AIProvider {
    /**
     * One constant per provider the AI features can use.
     */
    GROQ,
    CEREBRAS,
    GEMINI
}
