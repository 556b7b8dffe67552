package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.state.AppState
import com.solvevel.shared.storage.AccountRegistry

/** 删除账户选择器（只列本机"其它"账户）。 */
@Composable private fun AccountDeleteDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val others = AppState.otherAccounts()
    // The confirm button only dismisses; nothing is deleted unless a row's delete link is tapped.
    PmDialog("删除账户", onDismiss, "关闭", dismissText = "", onConfirm = onDismiss) {
        // With an empty list a hint is shown in place of rows.
        if (others.isEmpty()) {
            Text("本机没有其它账户", color = AppC.textFaint, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        } else {
            Column {
                others.forEach { ent ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(AppIcons.person, null, tint = AppC.textMuted, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) takes the remaining width, keeping each delete link at the
                        // row's end however long the name is.
                        Column(Modifier.weight(1f)) {
                            // The code is shown under the display name, so accounts with the same
                            // name can still be told apart.
                            Text(AccountRegistry.nameOf(ent.code), color = AppC.textPrimary, fontSize = 14.sp)
                            Text(ent.code, color = AppC.textFaint, fontSize = 11.sp)
                        }
                        // 先关闭对话框，再把选中账户交给调用方删除
                        Text("删除", color = AppC.danger, fontSize = 13.sp,
                            modifier = Modifier.clickableNoRippleLocal { onDismiss(); onPick(ent.code) }.padding(8.dp))
                    }
                }
            }
        }
    }
}
