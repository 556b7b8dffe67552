package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.state.AppState
import com.solvevel.shared.util.flushUiState

// 账户密码二次验证弹窗：密码 + 显示/隐藏，验证通过后调用 onPass（调 AppState.verifyMasterAsync）。
@Composable
private fun MasterGateDialog(onDismiss: () -> Unit, onPass: () -> Unit) {
    val masterState = remember { mutableStateOf("") }
    val showMasterState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    // The confirm label follows AppState.busy, the same flag that makes submitMasterGate return
    // early.
    val s = if (AppState.busy) "正在验证…" else "确认"
    // Keyed on onPass so a new callback gets a fresh lambda. The two states come from remember and
    // stay the same object.
    val onConfirm = remember(onPass) {
        { submitMasterGate(masterState, onPass, errorState) }
    }
    PmDialog("确认账户密码", onDismiss, s, false, null, false, false, onConfirm) {
        val onValueChange = remember {
            { value: String ->
                setMasterPassword(masterState, value)
                // Any edit clears the previous error so a stale "incorrect" message does not
                // linger.
                setMasterError(errorState, "")
            }
        }
        val onSubmit = remember(onPass) {
            { submitMasterGate(masterState, onPass, errorState) }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "PIN 码和生物识别都能绕过账户密码，改动前先确认是你本人。",
                color = AppC.textMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(8.dp))
            PmField(
                masterPassword(masterState),
                onValueChange,
                "账户密码",
                FieldKind.SECRET,
                masterShowing(showMasterState),
                false,
                onSubmit,
                false,
                false,
                null,
                {
                    // 切换密码明文/隐藏显示
                    TextButton(onClick = { setMasterShowing(showMasterState, !masterShowing(showMasterState)) }) {
                        Text(if (masterShowing(showMasterState)) "隐藏" else "显示")
                    }
                }
            )
            // The error line appears only when the error text is non-empty.
            if (masterError(errorState).length > 0) {
                val s2 = masterError(errorState)
                Text(
                    text = s2,
                    modifier = Modifier.padding(top = 6.dp),
                    color = AppC.danger,
                    fontSize = 12.sp
                )
            }
        }
    }
}

// SecurityPage 的状态读写
private fun securityPageText(state: MutableState<String>): String = state.value
private fun securityPageEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setSecurityPageEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun securityPageLabel(state: MutableState<String>): String = state.value
private fun securityPageToggle(state: MutableState<Boolean>): Boolean = state.value
internal fun setSecurityPageToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun securityPageSwitch(state: MutableState<Boolean>): Boolean = state.value
private fun setSecurityPageSwitch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun securityPageTitle(state: MutableState<String>): String = state.value
internal fun securityPageOn(state: MutableState<Boolean>): Boolean = state.value
internal fun setSecurityPageOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun securityPageCount(state: MutableState<Int>): Int = state.value
internal fun setSecurityPageCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun securityPageAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value


private fun masterPassword(state: MutableState<String>): String = state.value

internal fun masterShowing(state: MutableState<Boolean>): Boolean = state.value
internal fun setMasterShowing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun masterError(state: MutableState<String>): String = state.value

// 能验证账户密码时先挂起操作等待验证，否则直接执行
internal fun securityPageGuard(state: MutableState<(() -> Unit)?>, action: () -> Unit) {
    // When the account password cannot be verified, the action runs at once. Otherwise it is only
    // stored, to run after a successful check.
    if (!AppState.canVerifyMaster()) {
        action()
    } else {
        setSecurityPageAction(state, action)
    }
}

/**
 * The pending action is cleared before it runs. If the action calls securityPageGuard again, the
 * new pending action is not wiped out.
 */
private fun securityPageClearAndInvoke(action: () -> Unit, state: MutableState<(() -> Unit)?>) {
    setSecurityPageAction(state, null as (() -> Unit)?)
    action()
}

private fun submitMasterGate(
    state: MutableState<String>,
    onPass: () -> Unit,
    errorState: MutableState<String>
) {
    // While a verification is in flight, a second submit does nothing, so only one
    // verifyMasterAsync call runs at a time.
    if (AppState.busy) {
        return
    }
    // An empty password is never sent for verification, and no error is shown for it.
    if (masterPassword(state).length == 0) {
        return
    }
    // The result arrives in a callback. A wrong password only sets the error text and leaves the
    // dialog open. flushUiState runs after both outcomes.
    AppState.verifyMasterAsync(masterPassword(state)) { ok ->
        if (ok) {
            onPass()
        } else {
            setMasterError(errorState, "账户密码不正确")
        }
        flushUiState()
    }
}
