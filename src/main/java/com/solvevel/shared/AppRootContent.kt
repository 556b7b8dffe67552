/*
 * Classifies the screen into a layout form and publishes it through LayoutFlags, then picks what
 * to draw from AppState.status. Setup, locked and reauth states show an auth page in place of
 * everything else. The unlocked state always shows the main shell, reports user input as session
 * activity, and stacks at most one gate or prompt on top. After that come the busy cover, the
 * add-account dialog and the demotion dialog, in that order, so each later one draws over what
 * came before.
 */
package com.solvevel.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.ui.AuthRouter
import com.solvevel.shared.ui.DemotedDialog
import com.solvevel.shared.ui.JoinMasterGatePage
import com.solvevel.shared.ui.LayoutFlags
import com.solvevel.shared.ui.MainShell
import com.solvevel.shared.ui.BiometricPromptOverlay
import com.solvevel.shared.ui.MasterRotatedRecoveryPage
import com.solvevel.shared.ui.PinPromptOverlay
import com.solvevel.shared.ui.ReauthGatePage
import com.solvevel.shared.ui.ScreenForm
import com.solvevel.shared.ui.alwaysWideLayout
import com.solvevel.shared.ui.isFoldableDevice

/**
 * 根内容：按 [AppState.status] 分派认证页或主壳，并叠加全屏忙碌层与各类弹窗。
 */
val AppRootContent: @Composable BoxWithConstraintsScope.() -> Unit = {
        // 平台表单分区：
        //  1) 恒宽布局平台 → TABLET；
        //  2) 折叠屏设备 → FOLDABLE；
        //  3) 其余按可用宽度（≥ 820dp 即 TABLET，否则 PHONE）。
        // 同步写 wide：仅 TABLET 为宽。
        val foldable = isFoldableDevice()
        LayoutFlags.form = when {
            // Checks run top to bottom, so earlier ones win: a 900dp-wide foldable gets FOLDABLE,
            // not TABLET, because the foldable check comes before the width check.
            alwaysWideLayout -> ScreenForm.TABLET
            foldable -> ScreenForm.FOLDABLE
            // The threshold is inclusive: exactly 820dp gives TABLET, while 819dp falls through to
            // PHONE.
            maxWidth >= 820.dp -> ScreenForm.TABLET
            else -> ScreenForm.PHONE
        }
        LayoutFlags.wide.value = (LayoutFlags.form == ScreenForm.TABLET)

        when (AppState.status) {
            // Each of these states draws only its auth page inside AuthScreen, and the main shell
            // is not composed at all.
            AppStatus.NEED_SETUP -> AuthScreen { AuthRouter.SetupPage() }
            AppStatus.LOCKED -> AuthScreen { AuthRouter.LockPage() }
            AppStatus.NEED_REAUTH -> AuthScreen { ReauthGatePage() }
            // Key events return false, so they are counted as activity but still reach the focused
            // content unhandled.
            AppStatus.UNLOCKED -> Box(
                Modifier
                    .fillMaxSize()
                    // 指针与按键事件都计为会话活动（供空闲自动登出判定）。
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // The Initial pass sees each event before the children do, and
                                // nothing is consumed here, so taps that buttons inside the shell
                                // handle still count as activity.
                                val ev = awaitPointerEvent(PointerEventPass.Initial)
                                // Only press, move and scroll count as activity; releases and
                                // other event types are ignored.
                                if (ev.type == PointerEventType.Press ||
                                    ev.type == PointerEventType.Move ||
                                    ev.type == PointerEventType.Scroll
                                ) AppState.noteActivity()
                            }
                        }
                    }
                    .onKeyEvent { AppState.noteActivity(); false },
                contentAlignment = Alignment.TopStart,
            ) {
                // 主壳始终渲染；以下入口页/门锁按优先级至多叠加一个。
                MainShell()
                // Only the first true branch is shown. For example, if onboarding and a PIN prompt
                // are both pending, only the account setup host appears until onboarding clears.
                when {
                    AppState.pendingOnboarding -> AuthRouter.AccountSetupHost()
                    // An empty recovery code means there is nothing to show.
                    AppState.status == AppStatus.UNLOCKED &&
                        AppState.pendingRecoveryCode.isNotEmpty() -> MasterRotatedRecoveryPage()
                    AppState.joinMasterGate -> JoinMasterGatePage()
                    AppState.pinPromptPending -> PinPromptOverlay()
                    AppState.biometricPromptPending -> BiometricPromptOverlay()
                    else -> {}
                }
            }
        }
        // 账户操作进行中：全屏忙碌层。
        if (AppState.accountOpBusy) {
            // This is composed after the status block, and its solid background covers whichever
            // page is underneath while the account operation runs.
            Box(
                Modifier.fillMaxSize().background(AppC.bg),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = AppC.accent,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "正在添加账户", color = AppC.textMuted, fontSize = 13.sp
                    )
                }
            }
        }
        if (AppState.addAccountDialogOpen) {
            AuthRouter.AddAccountDialog(
                onDismiss = { AppState.closeAddAccountDialog() }
            )
        }
        // demotedNotice：提交走 demoteToLocalAsync；失败时错误信息显示在弹窗内，
        // 成功则清空错误并关闭通知。取消则关闭通知并退回向导。
        if (AppState.demotedNotice) {
            // The error text is remembered only while this branch is composed, so it starts empty
            // each time the notice appears again.
            val demoteError = remember { mutableStateOf("") }
            DemotedDialog(
                onKeep = { pwd ->
                    AppState.demoteToLocalAsync(
                        master = pwd,
                        onDone = { errMsg ->
                            if (errMsg != null) {
                                // On failure, the notice stays open and shows the message, so the
                                // user can retry with another password.
                                demoteError.value = errMsg
                            } else {
                                demoteError.value = ""
                                // On success, the error is cleared and the notice is dismissed.
                                AppState.dismissDemotedNotice()
                            }
                        },
                    )
                },
                onDelete = {
                    AppState.dismissDemotedNotice()
                    AppState.exitToWizard()
                },
                error = demoteError.value,
            )
        }
}
