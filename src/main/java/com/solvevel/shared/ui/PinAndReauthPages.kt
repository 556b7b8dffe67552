/*
 * Provides Compose pages and helpers for three account-security moments: setting or changing the
 * local PIN, showing a new recovery code after the account key changes, and a full-screen
 * re-verification gate. Each flow keeps its input, busy flag and error text in remembered mutable
 * state. On submit it starts an AppState async call, clears busy in the callback, then shows any
 * returned error. The busy flag both disables controls and makes repeat submits return early, so
 * only one request runs at a time. The join-master helpers use the same busy-then-callback
 * pattern, with the state holders passed in by the caller.
 */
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
import androidx.compose.runtime.MutableState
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

/**
 * These one-line wrappers let the join helpers take the MutableState holders themselves, so they
 * always read the current value rather than a snapshot captured at call time.
 */
private fun joinCodeText(state: MutableState<String>): String = state.value

private fun joinFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setJoinFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun joinErrorText(state: MutableState<String>): String = state.value

internal fun isJoinBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setJoinBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun joinMasterGateSubmit(
    joinBusy: MutableState<Boolean>,
    joinCode: MutableState<String>,
    joinError: MutableState<String>,
) {
    // A tap that arrives before the verify callback is dropped here, so a double tap sends one
    // request.
    if (isJoinBusy(joinBusy)) return
    val code = joinCodeText(joinCode)

    // An empty code does nothing, with no haptic and no state change; the code is not trimmed, so
    // a code of only spaces still goes through.
    if (code.isEmpty()) return
    haptic(HapticKind.TAP)
    setJoinBusy(joinBusy, true)
    // The previous error is cleared before the new attempt so a stale message never sits beside a
    // pending request.
    joinError.value = ""
    // A null result means success and leaves the error empty. Busy is reset first so the user can
    // retry after any non-null message is shown.
    AppState.verifyJoinMasterAsync(code) { result ->
        setJoinBusy(joinBusy, false)
        if (result != null) joinError.value = result
    }
}

private fun joinMasterGateLeave(joinBusy: MutableState<Boolean>) {
    // Leaving the gate is refused while verification is in flight, so the skip cannot race a
    // pending result.
    if (isJoinBusy(joinBusy)) return
    AppState.skipJoinMasterGate()
}

/** Stores the new PIN; closes on success, otherwise shows the error (or a generic one). */
internal fun submitSetPin(
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
    error: MutableState<String>,
    newPin: String,
) {
    // There is no busy guard here, so callers must keep their confirm action disabled while busy
    // is true.
    busy.value = true
    AppState.
        setPinAsync(newPin) { r ->
            busy.value = false
            if (r.ok) {
                onDone()
            } else {
                val m = r.error
                // A blank failure message falls back to the generic retry text; for example, ""
                // and "  " both show it.
                val message = if (m.isBlank()) "设置失败，请重试" else m
                error.value = message
            }
        }
}

@Composable
fun SetPinDialog(onDone: () -> Unit) {
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The dialog's confirm button and SetPinFlow share this one flow state, so flow.ready reflects
    // the digits entered in the flow.
    val flow = remember { PinFlowState() }
    val title = if (AppState.pinConfigured) "修改 PIN 码" else "设置 PIN 码"
    PmDialog(
        title = title,
        onDismiss = onDone,
        onConfirm = remember(onDone) { { flow.confirm { submitSetPin(
            busy,
            onDone,
            err,
            it
        ) } } },
        confirmText = "完成",
        confirmEnabled = !busy.value && flow.ready,
        dismissText = "取消",
    ) {
        // The flow gets the same submitSetPin path as the dialog's confirm, so either route stores
        // the PIN the same way.
        SetPinFlow(
            busy.value, err.value, remember(onDone) { { submitSetPin(
                busy,
                onDone,
                err,
                it
            ) } },
            hint = "6-16 位数字，只存在这台设备上。",
            state = flow, showButtons = false,
        )
    }
}

/** Shows the pending recovery code after the account key changed; nothing when none is pending. */
@Composable
fun MasterRotatedRecoveryPage() {
    val code = AppState.pendingRecoveryCode
    // With no pending code, the page composes nothing at all.
    if (code.isEmpty()) return
    AuthRouter.RecoveryCodePanel(
        title = "账户密钥已更新",
        body = "账户密码已更改，账户密钥随之更新，原密钥即刻作废。" +
            "请立即抄录并妥善保存新密钥。",
        code = code,
        confirmText = "完成",
        onConfirm = remember { { AppState.confirmRecoveryCode() } },
    )
}

@Composable
fun ReauthGatePage() {
    // The account field is prefilled from DataDir, with the stored setting used when that is null.
    // It is read once and then kept across recompositions.
    var account      by remember { mutableStateOf(DataDir.accountCode ?: SettingsStore.current.accountCode) }
    var password     by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var error        by remember { mutableStateOf("") }
    var busy         by remember { mutableStateOf(false) }
    var confirmExit  by remember { mutableStateOf(false) }
    // Being locked disables only the account field; the password field stays editable.
    val locked = AppState.masterRotatedLocked

    // 账号非空且已输入密码时才发起验证；失败时回调带回错误信息
    fun submit() {
        // The checks run before any side effect, so a blocked submit gives no haptic and keeps the
        // current error.
        if (busy || account.isBlank()) return
        if (password.isEmpty()) return
        haptic(HapticKind.TAP)
        busy = true
        error = ""
        // Only the account is trimmed; the password is sent exactly as typed.
        AppState.reauthAsync(account.trim(), password) { err ->
            busy = false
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
        // The top bar's back action opens the exit confirmation instead of navigating away.
        PageTopBar("重新验证", { confirmExit = true })

        Box(
            Modifier.fillMaxWidth().weight(1f).padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // On wide layouts the card is capped at 420dp; otherwise it fills the width.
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

                    // Editing the password clears any shown error, so a failure message only lasts
                    // until the next keystroke.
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

                    // The enabled condition mirrors submit's checks, and submit still re-checks
                    // them on the keyboard Go path.
                    PinConfirmButton("验证", !busy && account.isNotBlank() && password.isNotEmpty()) { submit() }

                    TextButtonLike("退出到登录 / 注册") { confirmExit = true }
                }
            }
        }
    }

    // AppState.exitToWizard runs only after this confirmation, and the flag is cleared first so
    // the dialog closes.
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

    // This dialog is driven only by AppState's flag and is composed after the exit dialog, so both
    // can show at once. With a no-op onDismiss and empty dismissText, only the confirm call can
    // close it.
    if (AppState.masterChangedNotice) {
        // 只能通过按钮关闭
        PmDialog(
            title       = "账户密码已更改",
            onDismiss   = {},
            confirmText = "知道了",
            dismissText = "",
            onConfirm   = { AppState.dismissMasterChangedNotice() }
        ) {
            Text("请使用新的账户密码重新验证。")
        }
    }
}
