package com.solvevel.shared.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC

/** Note on what exiting to the login / register page clears. */
internal val exitToWizardNote: @Composable () -> Unit = {
    Text(
        "会清掉本机这个账户的数据（本地库、身份、快速解锁），回到首次使用的登录 / 注册页。网盘上的数据不受影响，之后还能用「账户代码 + 账户密码」接回来。",
        color = AppC.textMuted,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
}
