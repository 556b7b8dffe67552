package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.haptic
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.AccountRegistry
import kotlinx.coroutines.delay

/** 账户管理：账户代码（点整行复制）/ 账户名 / 更改账户密码 / 显示密钥；
 * 云账户另有「设备管理」；其后是账户信息、迁移入口与「退出登录」。 */
@Composable
fun AccountManagePage() {
    var editName by remember { mutableStateOf(false) }
    var askExit by remember { mutableStateOf(false) }
    var showKey by remember { mutableStateOf(false) }
    var masterChange by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    var copySeq by remember { mutableStateOf(0) }   // 每次成功复制 +1，驱动 1.2s 自动复位（连点重置倒计时）
    val s = SettingsStore.current
    val code = s.accountCode
        val accountName = s.accountName
        // A blank name is only displayed as the placeholder; the stored value is left as it is.
        val name         = accountName.ifBlank { "未命名" }
        val deviceCount = deviceEntryCount()
        // This one value decides three things: whether the device group appears, which direction
        // the migration entry offers, and which exit warning is shown.
        val isLocal = isLocalAccount()

        Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // 账户代码：点整行复制（本地账户也一样）
                Row(
                    Modifier.fillMaxWidth().height(56.dp)
                        .clickableNoRippleLocal(null) { if (code.isNotEmpty() &&
                            runCatching { clipboard.setText(AnnotatedString(code)) }.isSuccess) {
                            // Reached only when the code is non-empty and setText did not throw,
                            // so a failed or empty copy gives no haptic and no "已复制" label.
                            haptic(HapticKind.TAP); copied = true; copySeq++
                        } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("账户代码", fontSize = 15.sp, color = AppC.textPrimary)
                        // Until a code exists this placeholder is shown, and tapping the row
                        // copies nothing.
                        Text(code.ifEmpty { "尚未生成" }, fontSize = 12.sp, color = AppC.textFaint)
                    }
                    if (copied) Text("已复制", fontSize = 12.sp, color = AppC.success)
                    else Icon(AppIcons.contentCopy, null, Modifier.size(18.dp), tint = AppC.textFaint2)
                }
                ThinDivider()
                // 账户名：可改
                val onEditName: () -> Unit = { editName = true }
                Row(
                    Modifier.fillMaxWidth().height(56.dp)
                        .clickableNoRippleLocal(onClick = onEditName),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("账户名", fontSize = 15.sp, color = AppC.textPrimary, modifier = Modifier.weight(1f))
                    Text(name, fontSize = 13.sp, color = AppC.textFaint,
                        modifier = Modifier.weight(1f), textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Icon(AppIcons.keyboardArrowRight, null, Modifier.size(20.dp), tint = AppC.textFaint2)
                }
                ThinDivider()
                EntryRow("更改账户密码") { masterChange = true }
                ThinDivider()
                EntryRow("显示密钥") { showKey = true }   // 查看恢复密钥
            }
        }
        // Keyed on copySeq, so each successful copy cancels the running delay and starts a new
        // one; the label resets 1.2 s after the last tap. The 0 check skips the first composition,
        // when nothing has been copied yet.
        LaunchedEffect(copySeq) { if (copySeq == 0) return@LaunchedEffect; delay(1200); copied = false }

        // 设备管理 —— 仅云账户有
        if (!isLocal) {
            Spacer(Modifier.height(10.dp))
            PmGroup(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // With zero devices counted the subtitle stays empty rather than reading "0
                    // 台设备".
                    val devicesSub: String = if (deviceCount > 0) "$deviceCount 台设备" else ""
                    val onDevices: () -> Unit = { Nav.push("accountusers") }
                    EntryRow("设备管理", devicesSub, onClick = onDevices)
                }
            }
        }

        // 账户信息
        Spacer(Modifier.height(10.dp))
        PmGroup(Modifier.fillMaxWidth()) { AccountProfileRows() }
        // 迁移入口：本地 ↔ 网盘
        Spacer(Modifier.height(10.dp))
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                val migTitle: String = if (isLocal) "将账户迁至 WebDAV 网盘" else "将账户迁至本地"
                val migSub: String?  = if (isLocal) "本地账户" else "网盘账户"
                val onMigrate: () -> Unit = { Nav.push("migrate") }
                EntryRow(migTitle, migSub, onClick = onMigrate)
            }
        }
        Spacer(Modifier.height(10.dp))
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // 底部危险入口：退出登录 —— 红字，点开二次确认
                Row(
                    Modifier.fillMaxWidth().height(56.dp)
                        .clickableNoRippleLocal { askExit = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text("退出登录", fontSize = 15.sp, color = AppC.danger) }
            }
        }
    }   // 父 Column 收尾

    // These dialogs sit outside the page Column. Each shows while its flag is true and clears that
    // flag when dismissed.
    if (editName) AccountNameDialog { editName = false }
    if (masterChange) ChangeMasterDialog { masterChange = false }
    if (showKey) ViewRecoveryDialog { showKey = false }

    // 退出登录二次确认 —— 本地账户警告「没有云端副本、清掉就接不回」，云账户说「账户代码 + 账户密码」之后还能接回
    if (askExit) PmDialog("退出登录？", { askExit = false }, "退出",
        danger = true, onConfirm = { askExit = false; AppState.exitToWizard() }) {
        // The extra sentence is added only when the registry holds more than one account; with a
        // single account the exit goes to the first-run page instead.
        val exitBody: String =
            (if (isLocal) "会清掉本机这个账户的全部数据（本地库、身份、快速解锁），回到首次使用的登录 / 注册页。" +
             "本地账户没有云端副本，清掉之后接不回来 —— 需要的话先用「导入与导出」备份。"
            else "会清掉本机这个账户的数据（本地库、身份、快速解锁），回到首次使用的登录 / 注册页。" +
             "网盘上的数据不受影响，之后用「账户代码 + 账户密码」还能接回来。") +
            (if (AccountRegistry.count() > 1) "本机还有其他账户，会直接回到它们的锁屏。" else "")
        Text(exitBody, fontSize = 12.sp, color = AppC.textMuted, lineHeight = 17.sp)
    }
}
