/*
 * Shows the add icon tinted by readableOn for the accent fill; token chooses between the token and
 * account wording for screen readers.
 */
package com.solvevel.shared.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.readableOn

/** ➕ 图标（添加令牌 / 账号） */
@Composable
internal fun ItemDetailAddIcon(token: Boolean) {
    Icon(
        AppIcons.add,
        contentDescription = if (token) "添加令牌" else "添加账号",
        tint = readableOn(AppC.accentFill),
    )
}
