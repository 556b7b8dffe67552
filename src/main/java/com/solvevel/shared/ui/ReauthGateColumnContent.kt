/*
 * Renders the form that reconnects this device to an account using an account code and the account
 * password. The rotated flag only chooses between two sets of wording. All state comes in as
 * hoisted MutableState, so the caller owns it and sees every edit. The two fields write into code
 * and master. The keyboard Done action on either field and the main button all call submitReauth
 * with busy, code, master and err. The exit button only raises askExit for the caller to act on.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.haptic
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.sync.ACCOUNT_CODE_LEN

@Composable
private fun ColumnScope.ReauthGateColumnContent(
    rotated: Boolean,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    master: MutableState<String>,
    err: MutableState<String>,
    showMaster: MutableState<Boolean>,
    askExit: MutableState<Boolean>,
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // When rotated is true, the text says the password was changed on another device. When
        // false, it says this device was removed from the account.
        Text(if (rotated) "账户密码已更改" else "设备已被移出", color = AppC.titleDark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            if (rotated) "账户密码已在其它设备上更新。输入账户代码和最新的账户密码，从网盘把账户重新接回来。"
            else "本设备已被移出这个账户。输入账户代码和账户密码，从网盘把账户重新接回来；本地已存的数据不受影响。",
            Modifier.padding(top = 4.dp),
            color = AppC.textMuted, fontSize = 12.sp, lineHeight = 18.sp,
        )

        FieldLabel("账户代码")
        PmField(
            code.value,
            { code.value = it.filter(Char::isDigit).take(ACCOUNT_CODE_LEN) },
            "8 位数字",
            FieldKind.DIGITS,
            onDone = { submitReauth(busy, code, master, err) },
        )

        FieldLabel("账户密码")
        SecretField(
            value = master.value,
            onValueChange = { master.value = it },
            visible = showMaster.value,
            onToggleVisible = { showMaster.value = !showMaster.value },
            onDone = { submitReauth(busy, code, master, err) },
        )

        // The error line takes up space only while err holds text.
        if (err.value.isNotEmpty()) {
            Text(err.value, Modifier.padding(top = 8.dp), color = AppC.danger, fontSize = 12.sp, lineHeight = 17.sp)
        }

        // The code must be exactly ACCOUNT_CODE_LEN digits, the password must be non-empty, and no
        // request may be running. A 7-digit code therefore keeps the button disabled.
        val canSubmit = code.value.length == ACCOUNT_CODE_LEN && master.value.isNotEmpty() && !busy.value
        Button(
            onClick = { submitReauth(busy, code, master, err) },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            enabled = canSubmit,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppC.accentFill,
                contentColor = readableOn(AppC.accentFill),
                disabledContainerColor = AppC.divider,
            ),
        ) {
            // While busy, a spinner sits before the label, and the label switches to its
            // in-progress wording.
            if (busy.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(15.dp),
                    color = readableOn(AppC.accentFill),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(if (busy.value) "正在验证…" else "验证并继续", fontSize = 14.sp)
        }

        Spacer(Modifier.height(4.dp))
        // A tap first plays a TAP haptic and then sets askExit. The button is disabled while busy
        // is true.
        TextButton(onClick = { haptic(HapticKind.TAP); askExit.value = true }, enabled = !busy.value) {
            Text("退出应用", color = AppC.danger, fontSize = 12.sp)
        }
    }
}
