package net.priredex.www.priredex.features.teambuilder.ai

/**
 * Data class to hold debug forcing info.
 */
data class DebugForce(val provider: AIProvider, val model: String)
