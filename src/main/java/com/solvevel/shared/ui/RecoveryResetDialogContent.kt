/*
 * Renders the account-key recovery form: key field, new password with strength bar and requirement
 * checklist, confirmation field with match indicator, and an error line. The caller owns every
 * field's MutableState and computes ok and the three requirement flags. This composable only reads
 * those flags and writes user edits back into the shared states.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC

/**
 * The lint check is suppressed because this composable writes straight into the caller's
 * MutableState parameters.
 */
@Suppress("SetMutableStateParameter")
@Composable
internal fun RecoveryResetDialogContent(
    ok: Boolean,
    onDismiss: () -> Unit,
    longEnough: Boolean,
    mixedEnough: Boolean,
    strongEnough: Boolean,
    code: MutableState<String>,
    err: MutableState<String>,
    pwd: MutableState<String>,
    showPwd: MutableState<Boolean>,
    confirm: MutableState<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        FieldLabel("账户密钥")
        // Any edit clears err, so a message left by a failed submit disappears as soon as the user
        // changes a field.
        PmField(
            value = code.value,
            onValueChange = {
                code.value = it
                err.value = ""
            },
            placeholder = "52 位账户密钥",
            kind = FieldKind.RAW
        )
        Spacer(Modifier.height(10.dp))
        FieldLabel("新账户密码")
        // Both secret fields read and flip the same showPwd, so toggling visibility on either one
        // shows or hides both. Done calls submitRecoveryReset with the caller's ok flag.
        SecretField(
            value = pwd.value,
            onValueChange = {
                pwd.value = it
                err.value = ""
            },
            visible = showPwd.value,
            onToggleVisible = {
                showPwd.value = !showPwd.value
            },
            onDone = { submitRecoveryReset(ok, err, code, pwd, onDismiss) }
        )
        StrengthBar(pwd.value)
        // Requirement rows appear only once typing starts; an empty password shows just the
        // strength bar.
        if (pwd.value.isNotEmpty()) {
            AuthRouter.Requirement(text = "至少 8 位", met = longEnough)
            AuthRouter.Requirement(text = "大小写、数字、符号混用 3 类", met = mixedEnough)
            AuthRouter.Requirement(text = "强度达到「良好」", met = strongEnough)
        }
        Spacer(Modifier.height(10.dp))
        FieldLabel("确认新账户密码")
        SecretField(
            value = confirm.value,
            onValueChange = {
                confirm.value = it
                err.value = ""
            },
            visible = showPwd.value,
            onToggleVisible = {
                showPwd.value = !showPwd.value
            },
            onDone = { submitRecoveryReset(ok, err, code, pwd, onDismiss) }
        )
        if (confirm.value.isNotEmpty()) {
            // Recomputed on every recomposition, so the indicator follows each keystroke in either
            // field.
            Text(
                text = if (pwd.value == confirm.value) "两次一致" else "两次不一致",
                color = if (pwd.value == confirm.value) AppC.success else AppC.danger,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        if (err.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(err.value, color = AppC.danger, fontSize = 12.sp)
        }
    }
}
