/*
 * Private helper that clears the OOBE login-flow marker in AppState.
 */
package com.solvevel.shared.ui

import com.solvevel.shared.state.AppState

private suspend fun setupPageClearLoginFlow() {
    AppState.clearOobeLoginFlow()
}
