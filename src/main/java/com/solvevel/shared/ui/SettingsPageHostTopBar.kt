/*
 * Top bar for a settings page whose back action calls Nav.goBack.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

@Composable
internal fun SettingsPageHostTopBar(title: String) {
    PageTopBar(title, { Nav.goBack() })
}
