package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.OobeStepHeader
import com.solvevel.shared.state.AppState

// 快捷解锁（生物识别）开启页：指纹图标、启用按钮与「先不用」按钮，失败时显示状态文字。
@Composable
fun BiometricPromptOverlay() {
    // The label is "Windows Hello" only when the platform label is exactly "Windows". It appears
    // in the title and on the enable button.
    val label = if (getPlatformLabel() == "Windows") "Windows Hello" else "指纹解锁"
    // Both states are remembered per composition. The pending flag disables the enable button, and
    // the status text is shown in the danger colour.
    val pending = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(AppC.bg).windowInsetsPadding(WindowInsets.systemBars),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val acctStep0 = AppState.accountSetupStep
        val inAcctFlow = acctStep0 > 0
        // 返回：设置流程中（账号流或 setupFlowBiometric）回到锁屏（AppState.lock()），否则视为跳过；
        // 仅设置流程中顶栏显示返回按钮。
        val inSetupFlow = AppState.setupFlowBiometric || inAcctFlow
        // The handler is always enabled, so system back is always handled here: it locks or skips.
        SystemBackHandler(true) { if (inSetupFlow) AppState.lock() else skipBiometricPrompt() }
        // A null action hides the top-bar back button, which is why it only shows during setup.
        PageTopBar("开启" + label, if (inSetupFlow) ({ AppState.lock() }) else null)
        // 步骤号：账号流用 accountSetupStep / accountSetupTotal（至少为 1）；
        // 否则用 OOBE 的第 4 步（登录流）或第 5 步，总数为 oobeTotalSteps。
        if (inSetupFlow) {
            // The account flow takes precedence, even when setupFlowBiometric is also set.
            val rawStep = if (acctStep0 > 0) acctStep0 else if (AppState.oobeLoginFlow) 4 else 5
            val rawTotal = if (acctStep0 > 0) AppState.accountSetupTotal.coerceAtLeast(1) else AppState.oobeTotalSteps
            OobeStepHeader(
                step = rawStep,
                title = null,
                modifier = Modifier.padding(bottom = 4.dp),
                totalSteps = rawTotal
            )
        }
        // weight(1f) lets the box take the height left under the header, so the content centres in
        // that space.
        Box(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            // The width is capped at 380dp so the buttons don't stretch on wide windows.
            Column(Modifier.widthIn(max = 380.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(76.dp).clip(CircleShape).background(AppC.chipGray), contentAlignment = Alignment.Center) {
                    Icon(AppIcons.fingerprint, null, Modifier.size(38.dp), tint = AppC.accent)
                }
                Spacer(Modifier.height(20.dp))
                Text("快捷解锁", color = AppC.titleDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(24.dp))
                BigButton(
                    if (isBiometricPending(pending)) "正在等系统验证…" else "启用" + label,
                    primary = true,
                    enabled = !isBiometricPending(pending),
                    onClick = { enableBiometric(label, pending, status) }
                )
                Spacer(Modifier.height(8.dp))
                BigButton("先不用", primary = false, onClick = { skipBiometricPrompt() })
                // When the status is empty, neither the spacer nor the text is added, so no 10dp
                // gap is left.
                if (biometricStatusText(status).isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(biometricStatusText(status), color = AppC.danger, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
                }
            }
        }
    }
}
