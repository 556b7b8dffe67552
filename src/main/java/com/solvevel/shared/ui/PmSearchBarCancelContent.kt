/*
 * Builds the content lambda for a search bar's cancel action, with an AnimatedVisibilityScope
 * receiver so it can be passed to AnimatedVisibility; a tap on the label clears the caller-owned
 * query, drops focus, hides the keyboard and then calls onCancel.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.clickableNoRipple

// 取消按钮:点击后 onValueChange("") + clearFocus + 收起键盘 + onCancel。
internal fun PmSearchBarCancelContent(
    onValueChange: (String) -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onCancel: () -> Unit,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(8.dp))
        Text(
            "取消",
            modifier = Modifier.clickableNoRipple {
                onValueChange("")
                focusManager.clearFocus()
                // The keyboard controller may be null, in which case hiding is skipped; onCancel
                // runs last, after the text, focus and keyboard have been reset.
                keyboard?.hide()
                onCancel()
            },
            color = AppC.accent,
            fontSize = 14.sp,
        )
    }
}
