package com.solvevel.shared.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.ExpandSection
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.SectionLabel
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.isLocalAccount

// ── 安全 ─────────────────────────────────────────────────
@Composable
fun SecurityPage() {
    // "" | "change"
    var masterFlow by remember { mutableStateOf("") }
    var showRecovery by remember { mutableStateOf(false) }
    // "" | "set"
    var pinFlow by remember { mutableStateOf("") }
    var showRemovePin by remember { mutableStateOf(false) }
    var pinOpen by remember { mutableStateOf(false) }
    var bioText by remember { mutableStateOf("") }
    var bioEnabled by remember { mutableStateOf(false) }
    var bioNudge by remember { mutableStateOf(0) }
    val shake = remember { Animatable(0f) }
    // 等待主密码校验后执行的操作；null 表示无
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // 敏感操作先交给 MasterGateDialog，校验通过后再执行
    fun guard(action: () -> Unit) {
        // Only stores the action; it runs once MasterGateDialog confirms, and dismissing drops it.
        // A second call before then replaces the earlier action.
        pendingAction = action
    }

    // 打开本页时在 Windows 上重探一次生物识别。
    LaunchedEffect(Unit) {
        // Re-probes only on Windows and only when biometrics currently read as unavailable.
        if (getPlatformLabel() == "Windows" && !biometricAvailable()) {
            reprobeBiometric()
        }
    }
    LaunchedEffect(bioNudge) {
        // Skips the initial key so opening the page plays nothing; each later increment cancels
        // any running shake and restarts it.
        if (bioNudge == 0) return@LaunchedEffect
        // shake holds at 1 until 550 ms, then falls to 0 by 1500 ms, so the row sits at alpha 0.5
        // and fades back to 1.
        shake.snapTo(1f)
        shake.animateTo(0f, keyframes {
            durationMillis = 1500
            1f at 0; 1f at 550; 0f at 1500
        })
    }

    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // ── 更改密码 ──
        SectionLabel("更改密码")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                EntryRow("更改账户密码") { masterFlow = "change" }
                ThinDivider()
                EntryRow("查看账户密钥") { showRecovery = true }
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── PIN 码 ────────────────────────────────────────────
        SectionLabel("快速解锁")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                val pinStatus = if (AppState.pinConfigured) "已设置" else "未设置"
                ExpandSection(
                    title = "PIN 码",
                    open = pinOpen,
                    onToggle = { pinOpen = !pinOpen },
                    trailing = pinStatus,
                ) {
                    if (AppState.pinConfigured) {
                        // Changing and setting a PIN both open the same SetPinDialog, behind the
                        // master password.
                        EntryRow("修改 PIN 码") { guard { pinFlow = "set" } }
                        ThinDivider()
                        // Removal asks for confirmation first, then still requires the master
                        // password.
                        EntryRow("移除 PIN 码") { showRemovePin = true }
                    } else {
                        EntryRow("设置 PIN 码") { guard { pinFlow = "set" } }
                    }
                }
            }
        }

        // ── 生物识别 ──────────────────────────────────────────
        val bioAvailable = biometricAvailable() || biometricHardwarePresent()
        // Shown whenever hardware is present, even with nothing enrolled, so a tap can report that
        // case.
        if (bioAvailable) {
            Spacer(Modifier.height(12.dp))
            PmGroup(Modifier.fillMaxWidth()) {
                // 提示动画期间让该行闪烁
                Column(modifier = Modifier.padding(horizontal = 16.dp).alpha(1f - 0.5f * shake.value)) {
                    // Once bioText is set, it replaces the on/off label until the page leaves
                    // composition.
                    EntryRow(bioText.ifEmpty { if (bioEnabled) "生物识别已开启" else "开启生物识别" }) {
                        // Checked again at tap time because enrollment can change after the page
                        // opens.
                        if (!biometricAvailable()) {
                            bioText = "设备未录入生物识别"
                            bioNudge++
                        } else {
                            guard { bioEnabled = !bioEnabled }
                        }
                    }
                }
            }
        }

        // ── 设备管理 ──
        if (!isLocalAccount()) {
            Spacer(Modifier.height(14.dp))
            SectionLabel("设备管理")
            PmGroup(Modifier.fillMaxWidth()) { deviceManagementGroup() }
        }

        // ── 自动锁定 ──
        Spacer(Modifier.height(14.dp))
        SectionLabel("自动锁定")
        PmGroup(Modifier.fillMaxWidth()) { autoLockGroup() }
    }

    // ── 对话框 ────────────────────────────────────────────
    if (masterFlow == "change") ChangeMasterDialog { masterFlow = "" }
    if (showRecovery) ViewRecoveryDialog { showRecovery = false }
    if (pinFlow == "set") SetPinDialog { pinFlow = "" }

    // gate 主密码后才执行 AppState 敏感操作
    pendingAction?.let { action ->
        MasterGateDialog(
            onDismiss = { pendingAction = null },
            onConfirm = {
                pendingAction = null
                action()
            },
        )
    }
    if (showRemovePin) {
        PmDialog(
            title = "移除 PIN 码？",
            onDismiss = { showRemovePin = false },
            confirmText = "移除", destructive = true,
            onConfirm = {
                showRemovePin = false
                guard { AppState.removePin() }
            },
            content = { removePinContent() },
        )
    }
}
