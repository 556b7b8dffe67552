/*
 * Renders the dialog body shown when the server slot already holds an account, naming the code
 * currently in SettingsStore.current. Neither button does any work itself. Each one only changes
 * MutableState flags that the caller owns. Each button clears askOurs and raises exactly one
 * follow-up flag, so the caller decides which prompt to show next.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.CardShape
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.state.SettingsStore

/**
 * Conflict body — the server slot already holds an account. Is it ours? Buttons here:
 * 否·换账户代码 → back to the code prompt; 是·我的 → clear the remote error and password and
 * prompt for that account's password.
 */
@Composable
internal fun AccountMigrateConflictContent(
  askOurs: MutableState<Boolean>,
  askChangeCode: MutableState<Boolean>,
  remoteErr: MutableState<String>,
  remotePass: MutableState<String>,
  askRemotePass: MutableState<Boolean>,
) {
  Column(Modifier.fillMaxWidth()) {
    Text(
      "网盘上已经有账户代码 ${SettingsStore.current.accountCode} 的账户。它是你自己的吗？",
      color = AppC.textPrimary,
      fontSize = 13.sp,
      lineHeight = 19.sp,
    )
    Spacer(Modifier.height(6.dp))
    Text(
      "选「是我的」要用那个账户的密码再验一次；不是你的，可以换一个账户代码。",
      color = AppC.textMuted,
      fontSize = 12.sp,
      lineHeight = 17.sp,
    )
    Spacer(Modifier.height(14.dp))
    // Arrangement.End pushes both buttons to the right edge, with the muted dismissive choice
    // first and the accent-filled confirmation last.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
      // This turns the ownership question off and the code prompt on, so only one of the two flags
      // is left true.
      TextButton(
        onClick = {
          askOurs.value = false
          askChangeCode.value = true
        },
      ) { Text("否·换账户代码", color = AppC.textMuted, fontSize = 12.sp) }
      Spacer(Modifier.width(4.dp))
      // Emptying remoteErr and remotePass before raising askRemotePass stops the password prompt
      // from opening with an error or text left over from an earlier attempt.
      Button(
        onClick = {
          askOurs.value = false
          remoteErr.value = ""; remotePass.value = ""
          askRemotePass.value = true
        },
        shape = CardShape,
        colors = ButtonDefaults.buttonColors(
          containerColor = AppC.accentFill,
          contentColor = readableOn(AppC.accentFill),
        ),
      ) { Text("是·我的") }
    }
  }
}
