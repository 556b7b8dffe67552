/*
 * Chooses the setup screen for the step index and wires its callbacks to the caller's shared
 * states. Index 0 picks create or login, 1 is the Dav step, and any other index shows login or
 * creation.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.solvevel.shared.state.AppState

@Composable
internal fun ColumnScope.SetupPageStep(
    index: Int,
    loginMode: MutableState<Boolean>,
    localMode: MutableState<Boolean>,
    step: MutableState<Int>,
    accounts: MutableState<List<Pair<String, String>>>
) {
    when (index) {
        // Each choice sets the AppState login-flow marker and loginMode together, so they agree
        // before step 1 reads them.
        0 -> AuthRouter.OobeWelcome(onCreate = {
            AppState.clearOobeLoginFlow()
            loginMode.value = false
            localMode.value = false
            step.value = 1
        }, onSetupDav = {
            AppState.markOobeLoginFlow()
            loginMode.value = true
            localMode.value = false
            step.value = 1
        })
        1 -> {
            val isLogin = loginMode.value
            // onSkip forces local mode and clears loginMode and accounts, so the final step then
            // shows creation.
            AuthRouter.OobeDav(isLogin, onNext = { accountList ->
                localMode.value = false
                accounts.value = accountList
                step.value = 2
            }, onSkip = {
                localMode.value = true
                loginMode.value = false
                accounts.value = listOf()
                step.value = 2
            })
        }
        else -> {
            if (loginMode.value) {
                // Back only decrements step, leaving the modes and accounts as they were.
                AuthRouter.OobeLogin(onBack = {
                    step.value = step.value - 1
                })
            } else {
                AuthRouter.OobeCreate(localMode.value)
            }
        }
    }
}
