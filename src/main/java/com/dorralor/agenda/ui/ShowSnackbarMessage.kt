/*
 * A suspending callback that shows one fixed message on the given SnackbarHostState, so it must be
 * run from a coroutine.
 */
package com.dorralor.agenda.ui

import androidx.compose.material3.SnackbarHostState

private class ShowSnackbarMessage(
    private val snackbar: SnackbarHostState,
    private val message: String
) {
    suspend operator fun invoke() {
        snackbar.showSnackbar(message)
    }
}
