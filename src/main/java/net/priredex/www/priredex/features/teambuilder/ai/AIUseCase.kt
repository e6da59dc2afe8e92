package net.priredex.www.priredex.features.teambuilder.ai

/**
 * Defines the different functional modules that use AI.
 */
enum class AIUseCase {
    /** Used for building new teams from user criteria or random prompts. */
    GENERATOR,

    /** Used for generating explanations/evaluations of existing teams. */
    EVALUATOR
}
