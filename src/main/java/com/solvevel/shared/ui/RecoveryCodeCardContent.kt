/*
 * Shows a recovery code card inside a column: a title and description, the code in a gray box next
 * to a copy button, a row confirming the code was saved, and a confirm button. The caller owns the
 * copied, copySeq and saved state holders, so their values outlive this object. A successful copy
 * sets copied and raises copySeq, which restarts the reset effect. Marking the code as saved
 * enables the confirm button, which plays a haptic tap and then calls onConfirm.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.CardShape
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.haptic
import com.solvevel.shared.design.readableOn

/**
 * Holds only the constructor values. The invoke operator needs a ColumnScope receiver, so the card
 * is drawn from inside a caller's column.
 */
internal class RecoveryCodeCardContent(
    private val title: String,
    private val desc: String,
    private val onConfirm: () -> Unit,
    private val clipboard: ClipboardManager,
    private val code: String,
    private val copied: MutableState<Boolean>,
    private val copySeq: MutableState<Int>,
    private val saved: MutableState<Boolean>,
    private val confirmText: String,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(24.dp)) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppC.titleDark)
            Spacer(Modifier.height(8.dp))
            Text(desc, fontSize = 12.sp, color = AppC.textMuted, lineHeight = 18.sp)
            Spacer(Modifier.height(14.dp))

            // 恢复码展示与复制按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this box whatever width is left after the 8dp spacer and the
                // 40dp copy button, so a long code wraps inside the box.
                Box(
                    Modifier.weight(1f).clip(CardShape).background(AppC.chipGray).padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(code, fontSize = 13.sp, color = AppC.textPrimary, lineHeight = 20.sp)
                }
                Spacer(Modifier.width(8.dp))
                // The lambda is remembered with clipboard and code as keys, so a new code or
                // clipboard builds a new lambda. The state holders are read only when the lambda
                // runs.
                val onCopy = remember(clipboard, code) {
                    {
                        // If setText throws, runCatching swallows the error, so there is no haptic
                        // and no state change, and the copy glyph stays in place.
                        if (runCatching { clipboard.setText(AnnotatedString(code)) }.isSuccess) {
                            haptic(HapticKind.TAP)
                            copied.value = true
                            // The counter goes up even when copied is already true. For example, a
                            // second copy moves copySeq from 3 to 4, which relaunches the reset
                            // effect.
                            copySeq.value += 1
                        }
                    }
                }
                Box(
                    Modifier.size(40.dp).clip(CardShape)
                        .clickableNoRipple(null, onCopy),
                    contentAlignment = Alignment.Center
                ) {
                    // Reading copied.value here makes the icon recompose whenever the copy state
                    // changes.
                    if (copied.value) {
                        Icon(AppIcons.check, null, Modifier.size(20.dp), tint = AppC.success)
                    } else {
                        CopyGlyph(AppC.textMuted, Modifier.size(20.dp))
                    }
                }
            }
            // A new copySeq value cancels the running recoveryCodeCopyReset and launches a fresh
            // one; a repeat copy never leaves an older run going.
            LaunchedEffect(copySeq.value) { recoveryCodeCopyReset(copySeq, copied) }

            // 已保存确认——点击整行或勾选框即翻转确认态
            val source = remember { MutableInteractionSource() }
            // The lambda has no keys, so it keeps the saved holder it captured on first
            // composition. Each call flips the value, for example from false to true, which
            // enables the button below.
            val toggleSaved = remember { { saved.value = !saved.value; haptic(HapticKind.TOGGLE) } }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = source, indication = null, onClick = toggleSaved),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Checkbox sets the value it is given instead of flipping it. Taps that land
                // on the box are handled by the Checkbox itself, so a tap toggles the state once
                // rather than through both handlers.
                Checkbox(
                    saved.value,
                    { saved.value = it; haptic(HapticKind.TOGGLE) }
                )
                Text("我已保存好账户密钥", fontSize = 13.sp, color = AppC.textPrimary)
            }

            // The lambda is keyed on onConfirm, so a new callback from the caller is the one that
            // gets invoked.
            val onConfirmClick = remember(onConfirm) { { haptic(HapticKind.TAP); onConfirm() } }
            // The button stays disabled and takes the divider color until saved is true.
            Button(
                onConfirmClick,
                Modifier.fillMaxWidth().height(46.dp),
                enabled = saved.value,
                shape = CardShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppC.accentFill,
                    contentColor = readableOn(AppC.accentFill),
                    disabledContainerColor = AppC.divider
                )
            ) { Text(confirmText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
