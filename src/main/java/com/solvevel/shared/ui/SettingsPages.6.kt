package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.AccountRegistry

/**
 * 账户的删除确认框，用 [PmDialog] 弹出。
 * 点「删除」直接调 [AppState.deleteAccount]；删失败的话就地显示错误，不关弹框。
 */
@Composable
private fun DeleteAccountConfirmDialog(code: String, onDeleted: () -> Unit) {
    val name = AccountRegistry.nameOf(code)
    // Empty means no failed attempt yet; each later failure overwrites the message.
    var error by remember { mutableStateOf("") }
    // A non-null result from deleteAccount is an error message: it is stored and the dialog stays
    // open. Only a null result calls onDeleted. Dismissing also calls onDeleted, so the caller
    // closes the dialog through that one callback.
    PmDialog(
        title = "删除${name}？",
        confirmText = "删除",
        confirmDestructive = true,
        onConfirm = {
            AppState.deleteAccount(code)?.let { error = it } ?: onDeleted()
        },
        onDismiss = onDeleted,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The second sentence depends on isLocalAccount, because a local account has no cloud
            // copy to reconnect from.
            Text(
                text = "会删掉本机这个账户的全部数据（本地库、身份、快速解锁），它在账户清单里就此消失。" +
                    if (isLocalAccount(code)) "本地账户没有云端副本，删掉就接不回来 —— 需要的话先用「导入与导出」备份。"
                    else "网盘上的数据不受影响，之后用「账户代码 + 账户密码」还能接回来。",
                color = AppC.textMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(error, color = AppC.danger, fontSize = 12.sp)
            }
        }
    }
}
