package com.solvevel.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC

/** Label of the action that exits to the login / register page. */
internal val exitToWizardLabel: @Composable RowScope.() -> Unit = {
    Text(
        "退出到登录 / 注册",
        color = AppC.textMuted,
        fontSize = 13.sp,
    )
}
