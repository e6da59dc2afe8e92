/*
 * Value snapshot of a load: current task text, progress, finish and error flags, message,
 * warnings, rate-limit flag.
 */
package net.priredex.www.priredex.features.teambuilder

data class LoadingState(
    val currentTask: String = "Iniciando...",
    val progress: Float = 0f,
    val isFinished: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: String = "",
    val warnings: List<String> = emptyList(),
    val isRateLimited: Boolean = false
)
