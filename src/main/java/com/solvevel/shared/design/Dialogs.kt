/*
 * Provides themed dialog building blocks: PmDialog wraps a rounded Material3 AlertDialog with
 * optional scrolling content and optional confirm/cancel buttons, and DialogBody and DialogGap lay
 * out that content. Each PmDialog first calls TrackModalLayer, which registers the dialog as an
 * open modal in AppState for as long as it stays composed. If the dialog opened while the app was
 * UNLOCKED and the status later changes, it is dismissed through the same onDismiss callback,
 * unless an account operation is in progress.
 */
package com.solvevel.shared.design

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus

/**
 * 居中弹窗（确定/取消）。
 *
 * @param content 可选的滚动内容区；未传时为「仅标题 + 按钮」形态（无内容区）。
 */
@Composable
fun PmDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmText: String = "确定",
    confirmEnabled: Boolean = true,
    dismissText: String = "取消",
    destructive: Boolean = false,
    /** true = 底部确定/取消；false = 信息弹窗（仅标题 + 内容，无按钮）。 */
    showButtons: Boolean = true,
    onConfirm: () -> Unit = {},
    /** 点弹窗外是否关闭。 */
    dismissOnClickOutside: Boolean = true,
    content: @Composable (() -> Unit)? = null,
) {
    // 登记模态层；在解锁状态下打开的弹窗，应用离开解锁状态后自动关闭。
    TrackModalLayer(onDismiss)

    val dialogShape = RoundedCornerShape(8.dp)

    // usePlatformDefaultWidth is false, so the width comes from the modifier: 86% of the available
    // width, capped at 440dp.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = dialogShape,
        containerColor = AppC.card,
        title = { Text(title, color = AppC.titleDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = content?.let { b -> { Column(Modifier.verticalScroll(rememberScrollState())) { b() } } },
        // 底部操作区（确定/取消，destructive 走破坏色）。showButtons=false 时（信息弹窗）整段不渲染。
        confirmButton = {
            if (showButtons) {
                // The tap haptic fires before onConfirm, and confirmEnabled false disables only
                // this button.
                TextButton(onClick = { haptic(HapticKind.TAP); onConfirm() }, enabled = confirmEnabled) {
                    Text(confirmText, color = if (destructive) AppC.error else AppC.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        dismissButton = {
            if (showButtons && dismissText.isNotEmpty()) {
                // An empty dismissText hides the cancel button even when showButtons is true.
                TextButton(onClick = { haptic(HapticKind.TAP); onDismiss() }) { Text(dismissText, color = AppC.ink, fontSize = 14.sp) }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = dismissOnClickOutside),
        modifier = Modifier
            .fillMaxWidth(0.86f)
            .widthIn(max = 440.dp),
    )
}

/** 纵向内容列。 */
@Composable
fun DialogBody(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) { content() }
}

/** 内容区内的纵向间距（10dp）。 */
@Composable
fun DialogGap() {
    Spacer(Modifier.height(10.dp))
}

/** 在 [AppState] 中登记一层模态；打开时已解锁、之后状态变为非解锁时调用 [onDismiss]。 */
@Composable
fun TrackModalLayer(onDismiss: () -> Unit) {
    // This is remembered at first composition, so it records the status at the moment the dialog
    // opened and is not recomputed on later status changes.
    val openedUnlocked = remember { AppState.status == AppStatus.UNLOCKED }
    // The Unit key runs this once per dialog lifetime, and the matching modalClosed on dispose
    // keeps AppState's modal bookkeeping paired.
    DisposableEffect(Unit) {
        AppState.modalOpened()
        onDispose { AppState.modalClosed() }
    }
    val status = AppState.status
    // Keyed on status, so the check reruns whenever a recomposition sees a new status value.
    LaunchedEffect(status) {
        // 账户操作进行中时不自动关闭
        if (AppState.accountOpBusy) return@LaunchedEffect
        // Example: a dialog opened while UNLOCKED closes when the status becomes anything else,
        // while a dialog opened in another status never auto-closes.
        if (openedUnlocked && AppState.status != AppStatus.UNLOCKED) {
            onDismiss()
        }
    }
}
