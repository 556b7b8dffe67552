/*
 * Draws the set-PIN screen from a snapshot of flow values: a title, a subtitle that turns into a
 * confirm prompt once state.hasFirst is set, then either two input fields or a dot row, and one
 * status line. Two-field mode works out its own mismatch and confirms through setPinFlowConfirm.
 * Single-field mode takes mismatch from the caller. The two modes rank their status messages
 * differently, so editing one when block does not change the other.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons

/**
 * Every constructor value is read-only, so new typed, busy, mismatch or error values appear only
 * when an instance built with them is invoked.
 */
internal class SetPinFlowContent(
    private val title: String,
    private val state: PinFlowState,
    private val subtitle: String,
    private val busy: Boolean,
    private val onComplete: (String) -> Unit,
    private val typed: String,
    private val mismatch: Boolean,
    private val error: String,
    private val minLen: Int,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = AppC.titleDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The caller's subtitle shows only before a first PIN is stored; after that the fixed
            // confirm prompt replaces it.
            Text(
                if (state.hasFirst) "再输一次确认" else subtitle,
                color = AppC.textMuted, fontSize = 12.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(24.dp))
            // 两个独立输入框：PIN 与确认
            if (state.twoFields) {
                // Because the lambda is keyed on busy, state and onComplete, it is rebuilt only
                // when one of them changes, and DesktopPinFields keeps the same instance across
                // other recompositions. It hands off to setPinFlowConfirm rather than calling
                // onComplete directly.
                val confirmClick = remember<() -> Unit>(busy, state, onComplete) {
                    { setPinFlowConfirm(busy, state, onComplete) }
                }
                DesktopPinFields(state, confirmClick)
                Spacer(Modifier.height(6.dp))
            } else {
                // 单框：PIN 点阵
                Box(
                    modifier = Modifier.height(14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    PinDots(
                        filled = typed.length,
                        total = typed.length,
                        error = mismatch,
                    )
                }
                Spacer(Modifier.height(20.dp))
            }

            // The fixed 18dp height keeps this line's space even when no branch shows anything, so
            // the column does not change height as messages come and go.
            Row(
                modifier = Modifier.height(18.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (state.twoFields) {
                    // An empty confirm field never counts as a mismatch, nor does one still being
                    // typed that agrees so far, e.g. "12" for "1234"; "13" or "12345" does.
                    val mismatched = state.typedConfirm.length > 0 && !typed.startsWith(state.typedConfirm)
                    // The order is busy, then the computed mismatch, then error, then the length
                    // hint. A non-empty error therefore hides the hint.
                    when {
                        busy -> Text("正在加密 PIN…", color = AppC.textMuted, fontSize = 12.sp)
                        mismatched -> {
                            Icon(AppIcons.close, contentDescription = null,
                                 modifier = Modifier.size(13.dp), tint = AppC.danger)
                            Spacer(Modifier.width(4.dp))
                            Text("两次不一致，请重输第二遍", color = AppC.danger, fontSize = 12.sp)
                        }
                        error.isNotEmpty() -> Text(error, color = AppC.danger, fontSize = 12.sp)
                        // until excludes minLen: with minLen 4, lengths 1 to 3 show the hint, and
                        // 0 or 4 and more show nothing.
                        typed.length in 1 until minLen -> Text("至少 $minLen 位数字", color = AppC.textMuted, fontSize = 12.sp)
                    }
                } else {
                    // After busy and the caller's mismatch, the remembered note wins whenever
                    // hasFirst is set. The length hint also ranks above error here, so an error
                    // stays hidden while 1 to minLen-1 digits are typed or once a first entry is
                    // stored.
                    when {
                        busy -> Text("正在加密 PIN…", color = AppC.textMuted, fontSize = 12.sp)
                        mismatch -> {
                            Icon(AppIcons.close, contentDescription = null,
                                 modifier = Modifier.size(13.dp), tint = AppC.danger)
                            Spacer(Modifier.width(4.dp))
                            Text("两次不一致，请重输第二遍", color = AppC.danger, fontSize = 12.sp)
                        }
                        state.hasFirst -> {
                            Icon(AppIcons.check, contentDescription = null,
                                 modifier = Modifier.size(13.dp), tint = AppC.success)
                            Spacer(Modifier.width(4.dp))
                            Text("已记住，再确认一次", color = AppC.success, fontSize = 12.sp)
                        }
                        typed.length in 1 until minLen -> Text("至少 $minLen 位数字", color = AppC.textMuted, fontSize = 12.sp)
                        error.isNotEmpty() -> Text(error, color = AppC.danger, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
