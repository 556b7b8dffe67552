/*
 * Draws a Material switch at 80% scale, with the checked track in the given color and the checked
 * thumb colored by readableOn for that track.
 */
package com.solvevel.shared.design

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color

@Composable
private fun ToggleSwitch(trackColor: Color, checked: Boolean, enabled: Boolean) {
    // With no change handler, the caller must flip checked itself.
    Switch(
        checked, null,                              // null = clicks fall through to the row
        Modifier.scale(0.8f),
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = readableOn(trackColor),
            checkedTrackColor = trackColor,
        ),
    )
}
