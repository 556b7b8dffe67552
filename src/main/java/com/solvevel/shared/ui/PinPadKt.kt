package com.solvevel.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.haptic
import com.solvevel.shared.state.AppState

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
    // Ignores taps while a verification is in flight, so the same code is never sent twice.
    if (isJoinBusy(joinBusy)) return
    val code = joinCodeText(joinCode)

    // An empty code does nothing, not even the tap haptic.
    if (code.isEmpty()) return
    haptic(HapticKind.TAP)
    setJoinBusy(joinBusy, true)
    // Clears the previous attempt's error before the new one starts.
    joinError.value = ""
    AppState.verifyJoinMasterAsync(code) { result ->
        setJoinBusy(joinBusy, false)
        // A null result counts as success; any other value is shown as the error text, and busy is
        // cleared either way.
        if (result != null) joinError.value = result
    }
}

private fun joinMasterGateLeave(joinBusy: MutableState<Boolean>) {
    // Leaving is blocked while a verification is pending, so its callback cannot land after the
    // gate is skipped.
    if (isJoinBusy(joinBusy)) return
    AppState.skipJoinMasterGate()
}

private fun readSetPinError(error: MutableState<String>): String = error.value

private fun readSetPinBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun writeSetPinBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** Stores the new PIN; closes on success, otherwise shows the error (or a generic one). */
internal fun submitSetPin(
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
    error: MutableState<String>,
    it: String,
) {
    writeSetPinBusy(busy, true)
    AppState.
        setPinAsync(it) { r ->
            writeSetPinBusy(busy, false)
            if (r.ok) {
                onDone()
            } else {
                val m = r.error
                // A blank error string is replaced with the generic retry message so the dialog
                // never shows an empty error.
                val message = if (m.isBlank()) "设置失败，请重试" else m
                error.value = message
            }
        }
}

@Composable
fun SetPinDialog(onDone: () -> Unit) {
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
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
        confirmEnabled = !readSetPinBusy(busy) && flow.ready,
        cancelText = "取消",
    ) {
        SetPinFlow(
            readSetPinBusy(busy), readSetPinError(err), remember(onDone) { { submitSetPin(
                busy,
                onDone,
                err,
                it
            ) } },
            hint = "6-16 位数字，只存在这台设备上。",
            flow = flow, locked = false,
        )
    }
}

/** Shows the pending recovery code after the account key changed; nothing when none is pending. */
@Composable
fun MasterRotatedRecoveryPage() {
    val code = AppState.pendingRecoveryCode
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
