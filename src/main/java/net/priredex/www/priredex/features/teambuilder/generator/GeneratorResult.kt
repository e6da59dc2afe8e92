package net.priredex.www.priredex.features.teambuilder.generator

import net.priredex.www.priredex.features.teambuilder.ai.AITokenManager
import net.priredex.www.priredex.features.teambuilder.data.Team

/**
 * Sealed class que representa los posibles resultados de generar un equipo
 */
sealed class GeneratorResult {
    /** Equipo generado exitosamente */
    data class Success(
        val team: Team,
        val tokenStatus: AITokenManager.TokenStatus,
        val llm: String
    ) : GeneratorResult()

    /** Equipo generado parcialmente */
    data class PartialSuccess(
        val team: Team,
        val pokemonCount: Int,
        val tokenStatus: AITokenManager.TokenStatus,
        val llm: String
    ) : GeneratorResult()

    /** Error durante la generación */
    data class Error(
        val message: String,
        val shouldRefundToken: Boolean
    ) : GeneratorResult()

    /** Sin tokens disponibles */
    data class NoTokens(
        val tokenStatus: AITokenManager.TokenStatus
    ) : GeneratorResult()
}
