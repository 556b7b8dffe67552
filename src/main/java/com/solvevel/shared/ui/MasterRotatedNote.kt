package com.solvevel.shared.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC

/** Note shown when the account password was changed on another device. */
internal val masterRotatedNote: @Composable () -> Unit = {
    Text(
        "账户密码已在其它设备上更改，本机已锁定。输入最新的账户密码，从网盘把账户重新接回来。",
        color = AppC.textMuted,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
}
