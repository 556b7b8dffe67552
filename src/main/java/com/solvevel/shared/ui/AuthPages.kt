package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.TrackModalLayer
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.cardShape
import com.solvevel.shared.design.haptic
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.state.AppState

/** 生物识别：弹窗打开后的稳定等待时长。 */
private const val BIO_ACTIVE_SETTLE_MS = 500L
/** 生物识别：迟迟没有回调时的兜底时长。 */
private const val BIO_AUTO_FALLBACK_MS = 8_000
/** 生物识别：最长等待时长。 */
private const val BIO_WAIT_MAX_MS = 130_000
/** 生物识别：认定弹窗已就绪的时长。 */
private const val BIO_WINDOW_READY_MS = 4_000

// -- 降级后的处理弹窗：输入账户密码（至少 8 位）保留，或直接注销 --

@Composable
fun DemotedDialog(
    onKeep: (pwd: String) -> Unit,
    onDelete: () -> Unit,
    error: String = ""
) {
    // The typed password lives only in this composition, survives recomposition and is lost once
    // the dialog leaves composition.
    var pwd by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    TrackModalLayer { }
    // Keep needs at least 8 characters and a non-busy app, while Delete needs only a non-busy app.
    // The haptic fires before either callback.
    AlertDialog(
        // 点外部不关闭，只能经按钮收尾。
        onDismissRequest = { },
        confirmButton = {
            Button(
                onClick = { haptic(HapticKind.TAP); onKeep(pwd) },
                enabled = pwd.length >= 8 && !AppState.busy,
                shape = cardShape, colors = ButtonDefaults.buttonColors(containerColor = AppC.accentFill, contentColor = readableOn(AppC.accentFill), disabledContainerColor = AppC.divider)
            ) { Text("继续升级", fontWeight = FontWeight.Medium) }
        },
        dismissButton = { TextButton(onClick = { haptic(HapticKind.TAP); onDelete() }, enabled = !AppState.busy) { Text("仍要注销", color = AppC.textSecondary) } },
        title = { Text("输入账户密码", color = AppC.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                FieldLabel("账户密码")
                // Visibility starts hidden and flips on each tap without touching the typed value.
                SecretField(value = pwd, onValueChange = { pwd = it }, shown = showPwd, onToggle = { showPwd = !showPwd })
                // The spacer and error text appear only for a non-empty message; the default empty
                // string hides both.
                if (error.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(error, color = AppC.danger, fontSize = 12.sp) }
            }
        },
        shape = RoundedCornerShape(8.dp), containerColor = AppC.card
    )
}
