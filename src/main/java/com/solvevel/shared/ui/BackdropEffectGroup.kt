/*
 * Renders the window backdrop settings as a padded column of toggles that read their state from
 * SettingsStore.current and write changes through SettingsStore.update. When micaSupported is
 * true, the Mica toggles are shown; otherwise a single Gaussian-blur toggle is shown.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.state.SettingsStore

/** 窗口背景效果设置组：支持云母时显示云母选项，否则显示高斯模糊。 */
object BackdropEffectGroup {
    @Composable operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (micaSupported) {
                ToggleRow("云母效果", SettingsStore.current.micaOn) { v -> SettingsStore.update { it.micaOn = v } }
                // The Alt toggle and its divider appear only while micaOn is set, so switching
                // Mica off hides them; that toggle's lambda writes only micaOn.
                if (SettingsStore.current.micaOn) {
                    HorizontalDivider(color = AppC.hairline)
                    ToggleRow("云母 Alt", SettingsStore.current.micaAlt) { v -> SettingsStore.update { it.micaAlt = v } }
                }
            } else {
                // Without Mica support, only blurOn is offered, and micaOn and micaAlt are neither
                // shown nor written by this group.
                ToggleRow("高斯模糊", SettingsStore.current.blurOn) { v -> SettingsStore.update { it.blurOn = v } }
            }
        }
    }
}
