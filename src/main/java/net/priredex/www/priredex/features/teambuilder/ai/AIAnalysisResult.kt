package net.priredex.www.priredex.features.teambuilder.ai

/** Resultado de una solicitud de análisis por IA. */
sealed class AIAnalysisResult {
    /** Evaluación exitosa, con qué LLM respondió. */
    data class Success(
        val feedback: String,
        val tokenStatus: AITokenManager.TokenStatus,
        /** Nombre del LLM que generó la respuesta. */
        val llm: String
    ) : AIAnalysisResult()

    /** No quedan tokens disponibles. */
    data class NoTokens(val tokenStatus: AITokenManager.TokenStatus) : AIAnalysisResult()

    /** Error con su mensaje descriptivo. */
    data class Error(val message: String, val tokenStatus: AITokenManager.TokenStatus) : AIAnalysisResult()
}
