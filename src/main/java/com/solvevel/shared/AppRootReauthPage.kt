/*
 * Wraps ReauthGatePage in a file-private composable that adds no parameters or state.
 */
package com.solvevel.shared

import androidx.compose.runtime.Composable
import com.solvevel.shared.ui.ReauthGatePage

@Composable
private fun AppRootReauthPage() { ReauthGatePage() }
