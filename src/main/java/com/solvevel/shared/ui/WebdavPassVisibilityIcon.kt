/*
 * Draws a 20 dp muted eye icon for the WebDAV password field from the caller's showPass flag,
 * showing the crossed-out eye while the password is visible and the open eye while hidden.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons

@Composable
internal fun RowScope.WebdavPassVisibilityIcon(showPass: MutableState<Boolean>) {
    Icon(
        if (showPass.value) AppIcons.visibilityOff else AppIcons.visibility,
        "显示/隐藏密码",
        Modifier.size(20.dp),
        tint = AppC.textMuted,
    )
}
