@file:JvmName("PinPadKt")

package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.PmCard
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.haptic
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.storage.DataDir

@Composable
fun ReauthGatePage() {
    // remember evaluates this once. The saved account code is preferred, and the settings value is
    // used only when it is null.
    var account      by remember { mutableStateOf(DataDir.accountCode ?: SettingsStore.current.accountCode) }
    var password     by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var error        by remember { mutableStateOf("") }
    var busy         by remember { mutableStateOf(false) }
    var confirmExit  by remember { mutableStateOf(false) }
    val locked = AppState.masterRotatedLocked

    // 账号非空且已输入密码时才发起验证；失败时回调带回错误信息
    fun submit() {
        // This guard repeats the button's enable check because the keyboard Go action calls submit
        // directly. The busy check stops a second request while one is pending.
        if (busy || account.isBlank()) return
        if (password.isEmpty()) return
        haptic(HapticKind.TAP)
        busy = true
        error = ""
        // Only the account is trimmed. The password is sent exactly as typed, so surrounding
        // spaces count.
        AppState.reauthAsync(account.trim(), password) { err ->
            busy = false
            // busy is cleared on every reply. error is set only when the callback passes a
            // message, so success leaves it empty.
            if (err != null) error = err
        }
    }

    // 拦截系统返回键，不允许离开此页
    SystemBackHandler(true) {}

    Column(
        Modifier.fillMaxSize()
            .background(AppC.bg)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // The top-bar back action opens the exit confirmation instead of navigating, matching the
        // blocked system back key.
        PageTopBar("重新验证", { confirmExit = true })

        Box(
            Modifier.fillMaxWidth().weight(1f).padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            PmCard(
                Modifier.then(if (LayoutFlags.wide.value) Modifier.widthIn(max = 420.dp) else Modifier)
                    .fillMaxWidth()
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value         = account,
                        onValueChange = { account = it },
                        label         = { Text("账号") },
                        singleLine    = true,
                        enabled       = !busy && !locked,
                        modifier      = Modifier.fillMaxWidth()
                    )

                    OutlinedTextField(
                        value         = password,
                        onValueChange = {
                            password = it
                            if (error.isNotEmpty()) error = ""
                        },
                        label                = { Text("账户密码") },
                        singleLine           = true,
                        enabled              = !busy,
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions      = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions      = KeyboardActions(onGo = { submit() }),
                        trailingIcon         = {
                            TextButtonLike(if (showPassword) "隐藏" else "显示") { showPassword = !showPassword }
                        },
                        modifier             = Modifier.fillMaxWidth()
                    )

                    if (error.isNotEmpty()) Text(error)

                    PinConfirmButton("验证", !busy && account.isNotBlank() && password.isNotEmpty()) { submit() }

                    TextButtonLike("退出到登录 / 注册") { confirmExit = true }
                }
            }
        }
    }

    if (confirmExit) {
        PmDialog(
            title       = "退出到登录 / 注册？",
            onDismiss   = { confirmExit = false },
            confirmText = "退出",
            destructive = true,
            onConfirm   = {
                confirmExit = false
                AppState.exitToWizard()
            }
        ) {
            Text("需要重新登录或注册账户。")
        }
    }

    if (AppState.masterChangedNotice) {
        // 只能通过按钮关闭
        PmDialog(
            title       = "账户密码已更改",
            onDismiss   = {},
            confirmText = "知道了",
            cancelText  = "",
            onConfirm   = { AppState.dismissMasterChangedNotice() }
        ) {
            Text("请使用新的账户密码重新验证。")
        }
    }
}
