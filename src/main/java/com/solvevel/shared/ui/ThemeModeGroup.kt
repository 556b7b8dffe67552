/*
 * Renders the theme settings as a padded column: a three-way theme choice, a divider, then a
 * pure-black toggle. Both controls read their current values from SettingsStore.current.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ChoiceRow
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.state.SettingsStore

/** 主题与纯黑模式设置组。 */
object ThemeModeGroup {
    @Composable operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each label is paired with an int from 0 to 2; picking 深色模式, for example, passes 2 to
            // setThemeMode.
            ChoiceRow("主题", listOf("跟随系统" to 0, "浅色模式" to 1, "深色模式" to 2), SettingsStore.current.themeMode, 104.dp, { setThemeMode(it) })
            ThinDivider()
            // The store is updated first, then the same value v is mirrored into AppC.pureBlack.
            ToggleRow("纯黑模式", SettingsStore.current.pureBlack) { v -> SettingsStore.update { it.pureBlack = v }; AppC.pureBlack = v }
        }
    }
}
