/*
 * Lays out a horizontally padded column of labelled entry rows separated by thin dividers, where
 * each row's lambda passes a fixed route key to Nav.push. It is an extension on ColumnScope, so it
 * can only be called from inside a parent column's content.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.HapticPref
import com.solvevel.shared.design.ThinDivider

@Composable
internal fun ColumnScope.MinePageEntries() {
    Column(Modifier.padding(horizontal = 16.dp)) {
                EntryRow("账户管理") { Nav.push("account") }
                ThinDivider()
                EntryRow("外观设置") { Nav.push("appearance") }
                ThinDivider()
                EntryRow("安全设置") { Nav.push("security") }
                ThinDivider()
                EntryRow("同步") { Nav.push("syncset") }
                ThinDivider()
                EntryRow("导入与导出") { Nav.push("importexport") }
                // The divider sits inside the check, so when the motor is unavailable the list
                // never shows two dividers in a row.
                if (HapticPref.motor().available) {
                    ThinDivider()
                    EntryRow("震动反馈") { Nav.push("haptic") }
                }
                ThinDivider()
                EntryRow("关于") { Nav.push("about") }
            }
}
