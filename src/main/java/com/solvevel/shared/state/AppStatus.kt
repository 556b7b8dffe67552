/*
 * Lists the four values of AppState.status; setup counts as successful only when status is
 * UNLOCKED.
 */
package com.solvevel.shared.state

enum class AppStatus { NEED_SETUP, LOCKED, UNLOCKED, NEED_REAUTH }
