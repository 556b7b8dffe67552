package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.crypto.passwordPolicyError
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.state.AppState

@Composable
fun ChangeMasterDialog(onDone: () -> Unit) {
    // 原账户密码（仅在已有主密码时）+ 新账户密码 + 确认新账户密码；尚无主密码时改为"设置账户密码"。
    var oldPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    // Read once when the dialog opens, so the shown fields and the async call chosen stay fixed
    // while it is open.
    val settingNew = remember { !AppState.hasMasterSlot() }
    val title = if (settingNew) "设置账户密码" else "更改账户密码"

    // 忙碌时忽略；校验新密码策略与两次输入一致后异步提交。
    fun submit() {
        // Ignores repeated confirms while an async save is still running.
        if (AppState.busy) return
        // Policy is checked before the match check, so a weak password reports the policy message
        // first.
        passwordPolicyError(newPw)?.let { err = it; return }
        if (newPw != confirm) { err = "两次输入不一致"; return }
        if (settingNew) {
            AppState.setMasterPasswordAsync(newPw) { ok ->
                if (ok) onDone() else err = "设置失败，请重试"
            }
        } else {
            AppState.changeMasterAsync(oldPw, newPw) { ok ->
                if (ok) onDone() else err = "原账户密码错误或写入失败"
            }
        }
    }

    PmDialog(
        title = title,
        onDismiss = onDone,
        confirmLabel = if (AppState.busy) "正在验证…" else "更改",
        onConfirm = { submit() }
    ) {
        Column {
            if (!settingNew) {
                // Enter submits only from the old-password and confirm fields.
                PmField(oldPw, { oldPw = it }, "原账户密码", kind = FieldKind.SECRET, onSubmit = { submit() })
                Spacer(Modifier.height(8.dp))
            }
            PmField(newPw, { newPw = it }, "新账户密码（至少 8 位）", kind = FieldKind.SECRET)
            StrengthBar(newPw)
            Spacer(Modifier.height(8.dp))
            PmField(confirm, { confirm = it }, "确认新账户密码", kind = FieldKind.SECRET, onSubmit = { submit() })
            if (err.isNotEmpty()) Text(err, color = AppC.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
