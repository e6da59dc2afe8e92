package net.priredex.www.priredex.features.main

import android.view.View
import com.google.android.material.snackbar.Snackbar
import net.priredex.www.priredex.features.wiki.presentation.MainUiState

/**
 * Main UI state observer
 * This collects the flow from viewModel and updates the UI accordingly
 */
internal suspend fun MainActivity.observeUiState() {
    // Runs until the calling coroutine is cancelled, so each emitted state repaints the screen in
    // the order received.
    viewModel.uiState.collect { state ->
        when (state) {
            is MainUiState.Idle -> {
                // Initial state, do nothing
            }

            is MainUiState.Loading -> {
                // Hide network error view if visible
                noConnectionView.visibility = View.GONE

                // If there is a cached page, show it while loading fresh data
                if (state.cachedPage != null) {
                    // A favorite has a saved offline copy, so its cached page is skipped here and
                    // the spinner stays up instead.
                    if (!favoritesManager.isFavorite(state.cachedPage.title)) {
                        // Only show the cache if the page is not a favorite
                        isLoading(false)
                        // The later Content is dropped, so the cached page jumps to the requested
                        // section itself.
                        renderPage(state.cachedPage, viewModel.pendingSection)
                    } else {
                        // Show the loading spinner
                        isLoading(true)
                    }
                } else {
                    // Normal loading state
                    isLoading(true)
                }
            }

            is MainUiState.Content -> {
                // Hide network error view if visible
                noConnectionView.visibility = View.GONE
                // Only render while the refresh indicator is active
                if (swipeLayout.isRefreshing) {
                    // Content arriving while no swipe refresh is active is dropped, so it never
                    // replaces what is already shown.
                    isLoading(false)
                    renderPage(state.page, state.section)
                }
            }

            is MainUiState.Error -> {
                isLoading(false)
                // Favorites are read from their stored file rather than the cached page, and no
                // snackbar is shown for them.
                if (state.cachedPage != null && favoritesManager.isFavorite(state.cachedPage.title)) {
                    // Load from file if the page is a favorite
                    requestPageOffline(state.cachedPage.title)
                    return@collect
                }
                if (state.cachedPage != null) {
                    renderPage(state.cachedPage, "")
                    // show snackbar to inform user about error
                    Snackbar.make(
                        swipeLayout,
                        "Error de red. Mostrando contenido guardado.",
                        Snackbar.LENGTH_LONG
                    ).setAnchorView(fab).show()
                } else {
                    showFailConnection()
                }
            }

            is MainUiState.Offline -> {
                isLoading(false)
                // Offline carries no title, so the saved copy looked for is the requested page's.
                val requested = viewModel.lastRequestedTitle.substringBefore("#")
                if (favoritesManager.isFavorite(requested)) {
                    // The spinner is set off and then on again; the loading call should stay on
                    // for the offline request.
                    isLoading(true)
                    requestPageOffline(requested)
                } else {
                    showFailConnection()
                }
            }
        }
    }
}
