package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.haptic
import com.solvevel.shared.state.AppState
import com.solvevel.shared.util.flushUiState
import kotlinx.coroutines.delay

// —— 「查看 / 复制账户密钥」——————————————————————————————————————
// 先用账户密码验证，验证通过后展示本机保存的账户密钥，并可复制。
@Composable
private fun ViewRecoveryDialog(onDismiss: () -> Unit) {
    var master by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var verified by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var copySeq by remember { mutableStateOf(0) }
    val clipboard = LocalClipboardManager.current

    fun submit() {
        // Blocks a second verification while one is running, and an empty password.
        if (AppState.busy || master.isEmpty()) return
        AppState.verifyMasterAsync(master) { ok ->
            if (ok) verified = true else err = "账户密码不正确"
            flushUiState()
        }
    }

    val title = if (verified) "账户密钥" else "确认账户密码"
    val confirmLabel = if (AppState.busy) "正在验证…"
    else if (verified) "完成" else "确认"
    // The lambda is kept from the first composition but reads verified and master when it is
    // invoked, so it still sees their current values.
    val onConfirm = remember(onDismiss) { { if (verified) onDismiss() else submit() } }
    PmDialog(title, onDismiss, confirmLabel = confirmLabel, onConfirm = onConfirm) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            if (!verified) {
                PmField(
                    master, { master = it; err = "" }, "账户密码", FieldKind.SECRET,
                    onImeDone = { submit() },
                )
                if (err.isNotEmpty()) {
                    Text(err, modifier = Modifier.padding(top = 6.dp), color = AppC.danger, fontSize = 12.sp)
                }
            } else {
                // A null code is treated as empty, which shows the hint instead of the key.
                val recoveryCode = AppState.currentRecoveryCode() ?: ""
                if (recoveryCode.isEmpty()) {
                    Text(
                        "本机还没有这个账户的账户密钥。用账户密码解锁并同步一轮就会补齐；也可以在改过密码的那台设备上查看。",
                        color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
                    )
                } else {
                    Text(
                        "请妥善保存；账户密钥与账户密码同时丢失时，账户将无法找回。",
                        color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        recoveryCode,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                        color = AppC.titleDark,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    // Rebuilt only when the clipboard or the code changes.
                    val copyAction = remember(clipboard, recoveryCode) {
                        {
                            // A clipboard failure is swallowed, and copied, copySeq and the haptic
                            // are left untouched.
                            val ok = runCatching { clipboard.setText(AnnotatedString(recoveryCode)) }.isSuccess
                            if (ok) {
                                haptic(HapticKind.TAP)
                                copied = true
                                copySeq += 1
                            }
                        }
                    }
                    TextButton(onClick = copyAction) { Text(if (copied) "已复制" else "复制") }
                    // 复制提示自动复原
                    LaunchedEffect(copySeq) {
                        // Skips the launch on first composition, when nothing has been copied yet.
                        if (copySeq > 0) {
                            delay(2000)
                            copied = false
                        }
                    }
                }
            }
        }
    }
}
