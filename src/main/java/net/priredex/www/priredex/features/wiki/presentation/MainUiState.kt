/*
 * Models five screen states: Idle, Offline, Loading and Error each with an optional cached
 * WikiPage, and Content holding a page with a section string.
 */
package net.priredex.www.priredex.features.wiki.presentation

import net.priredex.www.priredex.features.wiki.domain.model.WikiPage

sealed class MainUiState {
    object Idle : MainUiState()
    data class Loading(val cachedPage: WikiPage? = null) : MainUiState()
    data class Content(val page: WikiPage, val section: String) : MainUiState()
    data class Error(val message: String, val cachedPage: WikiPage? = null) : MainUiState()
    object Offline : MainUiState()
}
