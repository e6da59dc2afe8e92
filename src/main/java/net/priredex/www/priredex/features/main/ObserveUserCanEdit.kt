/*
 * Copies each edit-permission value from the view model into the activity's userCanEdit field.
 */
package net.priredex.www.priredex.features.main

internal suspend fun MainActivity.observeUserCanEdit() {
    // Suspends the caller until the flow completes.
    viewModel.userCanEdit.collect { canEdit ->
        userCanEdit = canEdit
    }
}
