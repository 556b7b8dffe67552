/*
 * Compose screens for the "mine" tab and the settings area: the profile header, account and
 * multi-account management, security, appearance, haptics, sync, WebDAV, import/export, trash,
 * device list and about page. SettingsPageHost maps a page id from Nav to one of these screens and
 * wraps most of them in a shared scroll column with a scrollbar. Screens move between each other
 * with Nav.push and Nav.goBack, and pass context through Nav fields such as historyId and trashId.
 * Shared state lives in AppState, SettingsStore, SyncManager and PendingImport, which the screens
 * read while composing and write through their update calls; dialog flags are remembered locally
 * per screen. Sensitive security actions are parked in a pending lambda and run only after
 * MasterGateDialog verifies the account password, while ConflictPager and resetPicks render and
 * reset the local-versus-remote picks of an AccountMigrate.Scan.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.UserDeviceRec
import com.solvevel.shared.crypto.currentPlatformCode
import com.solvevel.shared.crypto.passwordPolicyError
import com.solvevel.shared.crypto.platformDisplayName
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.ChoicePanel
import com.solvevel.shared.design.DEFAULT_THEME
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.ExpandSection
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.HapticPref
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.PmInfo
import com.solvevel.shared.design.PmInfoTone
import com.solvevel.shared.design.PmSection
import com.solvevel.shared.design.QuickAction
import com.solvevel.shared.design.QuickActionsSheet
import com.solvevel.shared.design.SectionLabel
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.design.choiceDim
import com.solvevel.shared.design.choiceFg
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.CardShape
import com.solvevel.shared.design.haptic
import com.solvevel.shared.design.hexOf
import com.solvevel.shared.design.parseHexColor
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.design.RowShape
import com.solvevel.shared.export.exportTableBytes
import com.solvevel.shared.export.exportVaultPmBytes
import com.solvevel.shared.importer.ImportRead
import com.solvevel.shared.importer.PendingImport
import com.solvevel.shared.importer.applyImport
import com.solvevel.shared.importer.planImport
import com.solvevel.shared.importer.readImportFile
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.TrustStore
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.SyncPhase
import com.solvevel.shared.sync.webdavConfigured
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.formatStamp
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isPlatform
import com.solvevel.shared.vault.pwStampsOf
import com.solvevel.shared.design.ChoiceRow
import com.solvevel.shared.util.nowMillis
import kotlinx.coroutines.delay

/**
 * MIME type of Office Open XML spreadsheets, passed to the save launcher by both table exports on
 * the import/export page.
 */
private const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** 同步间隔档位（显示文字 to 分钟）。 */
private val SYNC_INTERVAL_OPTIONS = listOf(
    "10 分钟" to 10,
    "30 分钟" to 30,
    "1 小时" to 60,
    "3 小时" to 180,
    "6 小时" to 360,
    "12 小时" to 720,
    "24 小时" to 1440,
)

/** 我的：头像 + 用户名 + 账号代号（点头像可更换）。 */
@Composable
fun MinePage() {
    // 更换头像：选图后先交给裁剪器。
    val pickAvatar = rememberImagePicker { bytes -> AvatarCrop.open(bytes) }
    // Reading AvatarStore.version here keys the remember below, so the cached bitmap is rebuilt
    // whenever the store bumps its version; without the key the first loaded image would stay on
    // screen.
    val avatarVersion = AvatarStore.version
    val avatar: ImageBitmap? = remember(avatarVersion) { AvatarStore.image() }
    // 上下可滚；滚动条保持在可视区。
    val scroll = rememberScrollState()
    // The Box stacks the scrolling column and the scrollbar; the bar is a sibling of the scrolled
    // content rather than part of it, so it stays fixed at the right edge while the column moves.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The top spacer uses contentTopSpace(0.dp), and the scrollbar below gets the same top
            // padding, so the bar starts exactly where the content starts.
            Spacer(Modifier.height(contentTopSpace(0.dp)))
            PmGroup(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Avatar circle with a small edit badge aligned to its bottom-right corner;
                    // tapping either the circle or the badge opens the same image picker, whose
                    // bytes go to AvatarCrop.open.
                    Box(Modifier, contentAlignment = Alignment.BottomEnd) {
                        Box(
                            Modifier.size(72.dp).clip(CircleShape).background(AppC.avatarBg).border(2.dp, AppC.divider, CircleShape)
                                .clickableNoRipple { pickAvatar() },
                            contentAlignment = Alignment.Center
                        ) {
                            // With no stored avatar the circle shows a person icon at 60% of its
                            // size, tinted with the avatar icon colour.
                            if (avatar != null) {
                                Image(avatar, "头像", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            } else {
                                Icon(AppIcons.person, "头像", Modifier.fillMaxSize(0.6f), tint = AppC.avatarIcon)
                            }
                        }
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(AppC.accentFill)
                                .clickableNoRipple { pickAvatar() },
                            contentAlignment = Alignment.Center
                        ) {
                            // The badge icon is tinted with readableOn(AppC.accentFill), the same
                            // helper the pages here use for content drawn on the accent fill.
                            Icon(AppIcons.edit, "更换头像", Modifier.size(15.dp), tint = readableOn(AppC.accentFill))
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // 用户名为空时显示账号代号，两者都空时显示「未命名」。
                        val uid = SettingsStore.current.accountCode
                        val name = SettingsStore.current.accountName.trim()
                        val displayName = name.ifBlank { if (uid.isBlank()) "未命名" else uid }
                        // 用户名
                        Text(displayName, color = AppC.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The second line shows the raw account code in every case, including when
                        // it already fills the first line because the name is blank.
                        Text(uid, color = AppC.textFaint, fontSize = 12.sp)
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            PmGroup(Modifier.fillMaxWidth()) {
                MinePageEntries()
            }

            // The bottom spacer is 24dp plus glassBottomSpace(); the scrollbar below is padded by
            // the same sum, so the bar and the content end at the same height.
            Spacer(Modifier.height(24f.dp + glassBottomSpace()))
        }
        // 页面右侧滚动条。
        VerticalScrollbar(
            scroll,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                .padding(top = contentTopSpace(0.dp), end = 2.dp, bottom = 24.dp + glassBottomSpace()) // 上端避开顶部留白，下端留底
        )
    }
}

/** 设置 → 修改账户名。 */
@Composable
fun AccountNameDialog(onDone: () -> Unit) {
    // The draft is seeded from the stored name once per dialog showing, so edits survive
    // recomposition and reopening the dialog starts again from the saved value.
    var draft by remember { mutableStateOf(SettingsStore.current.accountName) }
    // Shared by the confirm button and the keyboard done action: stores the trimmed name in
    // settings, mirrors it into the profile display name, then closes; for example "  home  " is
    // saved as "home" in both places.
    fun save() {
        SettingsStore.update { it.accountName = draft.trim() }
        // 同步更新 profileDisplayName
        AppState.setProfileDisplayName(draft.trim())
        onDone()
    }
    PmDialog("修改账户名", onDone, "保存", onConfirm = { save() }) {
        Column {
            PmField(
                draft,
                { draft = it },
                "账户名",
                FieldKind.TEXT,
                onDone = { save() },
            )
        }
    }
}

/** 设备区条目数：本机不在 profileDevices 中时另算一条。 */
internal fun deviceEntryCount(): Int {
    // The local device id is compared against every profile device record to decide whether this
    // device still needs a row of its own.
    val myDev = DeviceIdentity.deviceId()
    val devices = AppState.getProfileDevices()
    // Adds one when this device has no record, so the result is never below 1: an empty list gives
    // 0 + 1 = 1, three records of other devices give 3 + 1 = 4, and three records that include
    // this device give 3.
    return devices.size + if (devices.none { it.deviceId == myDev }) 1 else 0
}

/** 账户管理：账户代码（点整行复制）/ 账户名 / 更改账户密码 / 显示密钥；
 * 云账户另有「设备管理」；其后是账户信息、迁移入口与「退出登录」。 */
@Composable
fun AccountManagePage() {
    // Each of these four flags shows one dialog drawn after the main column; the dialogs reset
    // their own flag through their close callbacks.
    var editName by remember { mutableStateOf(false) }
    var askExit by remember { mutableStateOf(false) }
    var showKey by remember { mutableStateOf(false) }
    var masterChange by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    var copySeq by remember { mutableStateOf(0) }   // 每次成功复制 +1，驱动 1.2s 自动复位（连点重置倒计时）
    // Code and name come from one read of SettingsStore.current for this composition; a blank name
    // is shown as "未命名" in the name row.
    val s = SettingsStore.current
    val code = s.accountCode
        val accountName = s.accountName
        val name         = accountName.ifBlank { "未命名" }
        // deviceEntryCount() is at least 1, so the device entry built from it carries a subtitle
        // such as "2 台设备".
        val deviceCount = deviceEntryCount()
        // isLocal decides which groups appear (device management only for cloud accounts), which
        // migration direction is offered and which warning the exit dialog shows.
        val isLocal = isLocalAccount()

        Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // 账户代码：点整行复制（本地账户也一样）
                Row(
                    Modifier.fillMaxWidth().height(56.dp)
                        .clickableNoRipple(null) { if (code.isNotEmpty() &&
                            runCatching { clipboard.setText(AnnotatedString(code)) }.isSuccess) {
                            // A copy counts only when the code is non-empty and setText did not
                            // throw; then the row swaps its copy icon for "已复制" and bumps copySeq
                            // to start the reset timer below.
                            haptic(HapticKind.TAP); copied = true; copySeq++
                        } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("账户代码", fontSize = 15.sp, color = AppC.textPrimary)
                        // While no account code exists a placeholder is shown, and tapping copies
                        // nothing because of the isNotEmpty check above.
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
                        .clickableNoRipple(onClick = onEditName),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("账户名", fontSize = 15.sp, color = AppC.textPrimary, modifier = Modifier.weight(1f))
                    // Label and value take equal weights, so a long account name is cut with an
                    // ellipsis in roughly half the row, before the chevron.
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
        // one; the label clears 1200 ms after the last tap, and the initial value 0 returns early
        // so nothing is reset on first composition.
        LaunchedEffect(copySeq) { if (copySeq == 0) return@LaunchedEffect; delay(1200); copied = false }

        // 设备管理 —— 仅云账户有
        if (!isLocal) {
            Spacer(Modifier.height(10.dp))
            PmGroup(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    val devicesSub: String = if (deviceCount > 0) "$deviceCount 台设备" else ""
                    // Pushing "accountusers" makes SettingsPageHost show AccountUsersPage, the
                    // per-device list with rename and kick actions.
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
                // The migration target flips with the account kind, local to WebDAV or WebDAV to
                // local, while both titles open the same "migrate" page.
                val migTitle: String = if (isLocal) "将账户迁至 WebDAV 网盘" else "将账户迁至本地"
                val migSub: String   = if (isLocal) "本地账户" else "网盘账户"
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
                        .clickableNoRipple { askExit = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text("退出登录", fontSize = 15.sp, color = AppC.danger) }
            }
        }
    }   // 父 Column 收尾

    // Dialogs are composed after the column so they overlay the page; each one clears its own flag
    // through the lambda passed here.
    if (editName) AccountNameDialog { editName = false }
    if (masterChange) ChangeMasterDialog { masterChange = false }
    if (showKey) ViewRecoveryDialog { showKey = false }

    // 退出登录二次确认 —— 本地账户警告「没有云端副本、清掉就接不回」，云账户说「账户代码 + 账户密码」之后还能接回
    if (askExit) PmDialog("退出登录？", { askExit = false }, "退出",
        destructive = true, onConfirm = { askExit = false; AppState.exitToWizard() }) {
        // The warning is built from two parts: the local or cloud consequence, plus an extra
        // sentence only when AccountRegistry.count() > 1, meaning the device holds other accounts
        // to fall back to.
        val exitBody: String =
            (if (isLocal) "会清掉本机这个账户的全部数据（本地库、身份、快速解锁），回到首次使用的登录 / 注册页。" +
             "本地账户没有云端副本，清掉之后接不回来 —— 需要的话先用「导入与导出」备份。"
            else "会清掉本机这个账户的数据（本地库、身份、快速解锁），回到首次使用的登录 / 注册页。" +
             "网盘上的数据不受影响，之后用「账户代码 + 账户密码」还能接回来。") +
            (if (AccountRegistry.count() > 1) "本机还有其他账户，会直接回到它们的锁屏。" else "")
        Text(exitBody, fontSize = 12.sp, color = AppC.textMuted, lineHeight = 17.sp)
    }
}

/** 账户信息：账户类型、创建时间、本机设备名。 */
@Composable
private fun ColumnScope.AccountProfileRows() {
    Column(Modifier.padding(horizontal = 16.dp)) {
        InfoRow("账户类型", if (isLocalAccount()) "本地账户" else "WebDAV 网盘账户")
        // A missing session or profile, or a createdAt of 0, yields 0L and hides the creation row
        // together with its divider.
        val created = AppState.userSession?.profile?.createdAt ?: 0L
        if (created > 0L) { ThinDivider(); InfoRow("创建于", formatStamp(created)) }
        ThinDivider()
        // The device row uses the name the user set, falling back to platformDeviceModel() when
        // that name is empty or only whitespace.
        InfoRow("本机", SettingsStore.current.deviceName.ifBlank { platformDeviceModel() })
    }
}

/**
 * Add, switch and delete entries for accounts stored on this device; deletion runs in two steps,
 * AccountDeleteDialog picks a code and DeleteAccountConfirmDialog confirms and performs it.
 */
@Composable
fun MultiAccountPage() {
    var showSwitch by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // A non-null deleteCode shows the confirmation for that account; it goes back to null after a
    // successful deletion or when the confirmation is dismissed.
    var deleteCode by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        PmGroup(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // Adding an account is handed to AppState, which owns that dialog, so this page
                // keeps no flag for it.
                EntryRow("添加账户", onClick = { AppState.openAddAccountDialog() })
                ThinDivider()
                EntryRow("切换账户", onClick = { showSwitch = true })
                ThinDivider()
                EntryRow("删除账户", onClick = { showDelete = true })
            }
        }
    }
    if (showSwitch) {
        AuthRouter.AccountSwitchDialog(onDismiss = { showSwitch = false }, isMultiAccount = true)
    }
    if (showDelete) {
        AccountDeleteDialog(
            onDismiss = { showDelete = false },
            onPick = { deleteCode = it },
        )
    }
    // Copied into a local val because a delegated state property cannot be smart-cast to non-null.
    val s = deleteCode
    if (s != null) {
        DeleteAccountConfirmDialog(code = s, onDeleted = { deleteCode = null })
    }
}

/** 删除账户选择器（只列本机"其它"账户）。 */
@Composable private fun AccountDeleteDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val others = AppState.otherAccounts()
    // Only one action is offered: the confirm text "关闭" runs onDismiss and the dismiss text is
    // passed as an empty string.
    PmDialog("删除账户", onDismiss, "关闭", dismissText = "", onConfirm = onDismiss) {
        if (others.isEmpty()) {
            Text("本机没有其它账户", color = AppC.textFaint, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        } else {
            Column {
                others.forEach { ent ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(AppIcons.person, null, tint = AppC.textMuted, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // Names are looked up in AccountRegistry by code, the same source
                            // DeleteAccountConfirmDialog uses for its title.
                            Text(AccountRegistry.nameOf(ent.code), color = AppC.textPrimary, fontSize = 14.sp)
                            Text(ent.code, color = AppC.textFaint, fontSize = 11.sp)
                        }
                        // 先关闭对话框，再把选中账户交给调用方删除
                        Text("删除", color = AppC.danger, fontSize = 13.sp,
                            modifier = Modifier.clickableNoRipple { onDismiss(); onPick(ent.code) }.padding(8.dp))
                    }
                }
            }
        }
    }
}

/**
 * 账户的删除确认框，用 [PmDialog] 弹出。
 * 点「删除」直接调 [AppState.deleteAccount]；删失败的话就地显示错误，不关弹框。
 */
@Composable
private fun DeleteAccountConfirmDialog(code: String, onDeleted: () -> Unit) {
    val name = AccountRegistry.nameOf(code)
    // The error stays remembered for this dialog instance: a failed deletion keeps the dialog open
    // with the message, and a later attempt overwrites it.
    var error by remember { mutableStateOf("") }
    PmDialog(
        title = "删除${name}？",
        confirmText = "删除",
        destructive = true,
        onConfirm = {
            AppState.deleteAccount(code)?.let { error = it } ?: onDeleted()
        },
        onDismiss = onDeleted,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The warning checks isLocalAccount(code) for the account being deleted rather than
            // the open one, so deleting a local account from a cloud session still shows the
            // no-cloud-copy text.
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

// Clears the flag and, when a scan exists, resets the picks: platforms take their default side,
// entries take the local copy.
internal fun resetPicks(
    scan: AccountMigrate.Scan?,
    open: MutableState<Boolean>,
    picks: MutableState<Map<String, AccountMigrate.Pick>>,
) {
    // The flag is closed in every case; with a null scan the existing picks are left untouched.
    open.value = false
    if (scan != null) {
        // Map plus lets the right side win on equal keys, so an entry id equal to a platform key
        // would end up LOCAL; for example platforms {p1 default MERGE} and entries {e1} give
        // {p1→MERGE, e1→LOCAL}.
        picks.value = scan.platforms.associate { it.key to it.defaultPick } +
            scan.entries.associate { it.id to AccountMigrate.Pick.LOCAL }
    }
}

/**
 * Two-stage conflict list for a migration scan, platform conflicts first and entry conflicts
 * second. It holds no pick state: it draws from the caller's map and reports taps through onPick,
 * and keys missing from the map fall back to each platform's defaultPick or to LOCAL for entries,
 * the same values resetPicks writes.
 */
@Composable
internal fun ConflictPager(
    sc: AccountMigrate.Scan,
    picks: Map<String, AccountMigrate.Pick>,
    onPick: (String, AccountMigrate.Pick) -> Unit,
) {
    // true while the platform stage is shown, false for the entry stage
    var platformStage by remember { mutableStateOf(sc.platforms.isNotEmpty()) }
    // The stage switch appears only when both lists are non-empty; with platforms only the stage
    // starts and stays on platforms, with entries only it starts on entries. The stage flag is
    // remembered without a key, so a new scan keeps the stage last chosen.
    val twoStages = sc.platforms.isNotEmpty() && sc.entries.isNotEmpty()
    // The two drawer flags are shared by both stages, so collapsing the first drawer on one stage
    // also collapses the first drawer on the other.
    var vaultOpen by remember { mutableStateOf(true) }
    var totpOpen by remember { mutableStateOf(true) }

    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        if (twoStages) {
            StageSwitch(platformStage, { platformStage = it })
        }
        // The caption is chosen by stage and embeds the size of the platform list or the entry
        // list.
        Text(
            if (platformStage) {
                "\u5148\u5b9a\u5e73\u53f0\uff1a" + sc.platforms.size +
                    " \u5904\u3002\u84dd\u5e95\u90a3\u4e00\u4fa7\u5c31\u662f\u91c7\u7528\u7684\u7248\u672c\uff1b\u4e09\u680f\u90a3\u79cd\u8fde\u8d26\u53f7\u4e00\u8d77\u53d6\u820d\uff08\u6570\u5b57\u662f\u5b83\u540d\u4e0b\u7684\u6761\u6570\uff09\uff0c\u6ca1\u70b9\u8fc7\u7684\u6309\u300c\u5408\u5e76\u300d\u7b97\u3002"
            } else {
                "\u518d\u5b9a\u8d26\u53f7\uff1a" + sc.entries.size +
                    " \u5904\u3002\u84dd\u5e95\u90a3\u4e00\u4fa7\u5c31\u662f\u91c7\u7528\u7684\u7248\u672c\uff0c\u6ca1\u70b9\u8fc7\u7684\u6309\u672c\u673a\u7b97\u3002"
            },
            color = AppC.textMuted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp, bottom = 10.dp),
        )
        Column(modifier = Modifier.fillMaxWidth()) {
            if (platformStage) {
                // Each stage splits its list into two drawers by the boolean passed to platformsOf
                // or entriesOf; ListDrawer skips a drawer whose count is 0, so an empty half takes
                // no space.
                ListDrawer("\u5bc6\u7801\u5e93", sc.platformsOf(false).size, vaultOpen, { vaultOpen = !vaultOpen }) {
                    sc.platformsOf(false).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        // An untouched platform shows its defaultPick, so the highlighted side
                        // matches what resetPicks stores.
                        val pick = picks[conflict.key] ?: conflict.defaultPick
                        PlatformChoiceRow(conflict, pick) { onPick(conflict.key, it) }
                    }
                }
                ListDrawer("\u52a8\u6001\u4ee4\u724c", sc.platformsOf(true).size, totpOpen, { totpOpen = !totpOpen }) {
                    sc.platformsOf(true).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        val pick = picks[conflict.key] ?: conflict.defaultPick
                        PlatformChoiceRow(conflict, pick) { onPick(conflict.key, it) }
                    }
                }
            } else {
                ListDrawer("\u5bc6\u7801\u5e93", sc.entriesOf(false).size, vaultOpen, { vaultOpen = !vaultOpen }) {
                    sc.entriesOf(false).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        // The entry card's platform name follows the parent platform's current
                        // pick, so switching a platform in the first stage renames its entries
                        // here.
                        val platformName = platformNameFor(sc, conflict, picks)
                        // Entries not yet in the map show LOCAL, the same default resetPicks
                        // writes for them.
                        val pick = picks[conflict.id] ?: AccountMigrate.Pick.LOCAL
                        EntryChoiceRow(conflict, platformName, pick) { onPick(conflict.id, it) }
                    }
                }
                ListDrawer("\u52a8\u6001\u4ee4\u724c", sc.entriesOf(true).size, totpOpen, { totpOpen = !totpOpen }) {
                    sc.entriesOf(true).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        val platformName = platformNameFor(sc, conflict, picks)
                        val pick = picks[conflict.id] ?: AccountMigrate.Pick.LOCAL
                        EntryChoiceRow(conflict, platformName, pick) { onPick(conflict.id, it) }
                    }
                }
            }
        }
    }
}

// Two-segment switch (platform or account) with an animated highlight.
@Composable
private fun StageSwitch(onPlatform: Boolean, onSwitch: (Boolean) -> Unit) {
    // t animates between 0 (platform) and 1 (account) over 220 ms and moves the highlight pill;
    // the label colours animate separately with the same duration.
    val t by animateFloatAsState(if (onPlatform) 0f else 1f, tween(220), label = "stageSwitch")
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .height(40.dp)
            .clip(RowShape)
            .background(AppC.cardTint)
            .border(1.dp, AppC.cardBorder, RowShape),
    ) {
        // Worked example at maxWidth 300dp: segW is 150dp; at t = 1 the pill starts at 150 + 3 =
        // 153dp and is 150 − 6 = 144dp wide, ending at 297dp with a 3dp inset on each side, and
        // halfway through the animation (t = 0.5) it starts at 78dp.
        val segW = maxWidth / 2
        val indicatorOffset = segW * t
        Box(
            Modifier
                .offset(x = indicatorOffset + 3.dp)
                .width(segW - 6.dp)
                .fillMaxHeight()
                .padding(vertical = 3.dp)
                .clip(RowShape)
                .background(AppC.accentFill),
        )
        // The label row comes after the pill inside BoxWithConstraints, so it is drawn on top of
        // the highlight.
        Row(Modifier.fillMaxSize()) {
            listOf("平台", "账号").forEachIndexed { i, label ->
                val active = (i == 0) == onPlatform
                val color by animateColorAsState(
                    if (active) readableOn(AppC.accentFill) else AppC.textMuted,
                    tween(220),
                    label = "stageFg",
                )
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickableNoRipple { onSwitch(i == 0) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = color,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

private fun conflictPagerLambda207(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conflictPagerLambda208(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conflictPagerLambda210(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conflictPagerLambda211(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun conflictPagerLambda213(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun conflictPagerLambda214(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A collapsible section holding a list with a count, hidden when empty.
@Composable
private fun ListDrawer(
    label: String,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning before any group is drawn hides an empty list entirely, including its bottom
    // padding, so callers need no emptiness check of their own.
    if (count == 0) return
    PmGroup(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // The count is passed to ExpandSection as its detail text next to the label.
            ExpandSection(label, expanded, onToggle, count.toString()) {
                content()
            }
        }
    }
}

// Left/right sides for a root conflict. When both sides have the same info, a
// middle merge option is shown; otherwise only either whole side can be picked.
@Composable
private fun PlatformChoiceRow(
    conflict: AccountMigrate.PlatformConflict,
    pick: AccountMigrate.Pick,
    onPick: (AccountMigrate.Pick) -> Unit,
) {
    // Only SAME_INFO conflicts get the middle merge panel and child counts; for any other match
    // kidCount is null and each side shows its kind label instead of a count.
    val sameInfo = conflict.match == AccountMigrate.PlatformMatch.SAME_INFO
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Remote is on the left, merge in the middle at weight 0.72, local on the right; each
        // click lambda is remembered against onPick, so the panels get the same instance until the
        // callback changes.
        PlatformSide(
            root = "云端",
            item = conflict.remote,
            tokenHost = conflict.tokenHost,
            kidCount = conflict.remoteKids.size.takeIf { sameInfo },
            selected = pick == AccountMigrate.Pick.REMOTE,
            modifier = Modifier.weight(1f),
            onClick = remember(onPick) { { onPick(AccountMigrate.Pick.REMOTE) } },
        )
        if (sameInfo) {
            // The merge count adds both sides' children, so 2 local and 3 remote children show "共
            // 5 个".
            MergeSide(
                total = conflict.localKids.size + conflict.remoteKids.size,
                selected = pick == AccountMigrate.Pick.MERGE,
                modifier = Modifier.weight(0.72f),
                onClick = remember(onPick) { { onPick(AccountMigrate.Pick.MERGE) } },
            )
        }
        PlatformSide(
            root = "本机",
            item = conflict.local,
            tokenHost = conflict.tokenHost,
            kidCount = conflict.localKids.size.takeIf { sameInfo },
            selected = pick == AccountMigrate.Pick.LOCAL,
            modifier = Modifier.weight(1f),
            onClick = remember(onPick) { { onPick(AccountMigrate.Pick.LOCAL) } },
        )
    }
}

/**
 * One side card: the side label, then either a child count with its unit or the kind label, then
 * the title and URL with placeholders when blank; kidCount 3 with tokenHost true reads "3 个令牌",
 * and kidCount null with tokenHost false reads "密码库".
 */
@Composable private fun PlatformSide(root: String, item: VaultItem, tokenHost: Boolean, kidCount: Int?, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val fgc = choiceFg(selected); val dim = choiceDim(selected)
    ChoicePanel(selected, onClick, modifier) {
        Text(root, color = dim, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        Text(if (kidCount != null) "$kidCount 个${if (tokenHost) "令牌" else "账号"}" else if (tokenHost) "动态令牌" else "密码库",
            color = dim, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(item.title.ifBlank { "（未命名）" }, color = fgc, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2, lineHeight = 19.sp)
        Spacer(Modifier.height(2.dp))
        Text(item.url.ifBlank { "（无网站）" }, color = dim, fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2, lineHeight = 15.sp)
    }
}

/**
 * Middle card offering to merge both sides; its count line shows the combined number of children
 * it was given.
 */
@Composable private fun MergeSide(total: Int, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val fgc = choiceFg(selected); val dim = choiceDim(selected)
    ChoicePanel(selected, onClick, modifier) {
        Text("合并", color = dim, fontSize = 10.sp)
        Spacer(Modifier.height(4.dp))
        Text("合成\n一个", color = fgc, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
        Spacer(Modifier.height(2.dp))
        Text("共 $total 个", color = dim, fontSize = 10.sp, lineHeight = 14.sp)
    }
}

// 条目名片的平台名：跟随所属的平台组（父）；无父组或父名为空时回落用条目自带的。
private fun platformNameFor(
    sc: AccountMigrate.Scan,
    e: AccountMigrate.EntryConflict,
    choices: Map<String, AccountMigrate.Pick>,
): String {
    // The local entry's parent id wins, and the remote parent id is used only when the local entry
    // has none.
    val pid = e.local.parentId ?: e.remote.parentId
    if (pid != null) {
        // A platform conflict matches when either its local or its remote item has that id, so a
        // parent present on only one side still links.
        val pc = sc.platforms.firstOrNull { it.local.id == pid || it.remote.id == pid }
        // Worked case: a parent picked MERGE with a blank remote title uses the local title; a
        // parent picked LOCAL with a blank local title falls back to the entry's localPlatform,
        // then to its remotePlatform when that is blank too.
        if (pc != null) {
            // 父冲突按它的真实 pick（本机/云端/合并），兜底用默认。
            val picked = when (choices[pc.key] ?: pc.defaultPick) {
                AccountMigrate.Pick.REMOTE -> pc.remote.title
                AccountMigrate.Pick.MERGE -> pc.remote.title.ifBlank { pc.local.title }
                AccountMigrate.Pick.LOCAL -> pc.local.title
            }
            return picked.ifBlank { e.localPlatform.ifBlank { e.remotePlatform } }
        }
    }
    // With no parent id, or no platform conflict for it, the entry's own platform names are used,
    // local first.
    return e.localPlatform.ifBlank { e.remotePlatform }
}

@Composable private fun EntryChoiceRow(c: AccountMigrate.EntryConflict, platform: String,
    pick: AccountMigrate.Pick, onPick: (AccountMigrate.Pick) -> Unit) {
    // IntrinsicSize.Min on the row together with fillMaxHeight on both cards makes the two cards
    // as tall as the taller one.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        EntrySide("云端", c.remote, platform, pick == AccountMigrate.Pick.REMOTE,
            Modifier.weight(1f).fillMaxHeight()) { onPick(AccountMigrate.Pick.REMOTE) }
        // The local card is highlighted for any pick other than REMOTE, so a MERGE stored under an
        // entry key shows as local, in line with the LOCAL fallback.
        EntrySide("本机", c.local, platform, pick != AccountMigrate.Pick.REMOTE,
            Modifier.weight(1f).fillMaxHeight()) { onPick(AccountMigrate.Pick.LOCAL) }
    }
}

private val SELF_SCROLL_PAGES = setOf("migrate")

/** 二级页宿主：GlassScaffold（非宽屏时带最小 TopBar），标题取 pageTitleOf，为空时用当前 tab 标题。
 *  自滚页（SELF_SCROLL_PAGES）内部已带滚动，跳过外层滚动盒避免双滚动。 */
@Composable
fun SettingsPageHost(pageId: String = Nav.page) {
    // Any id not matched below ("about" included) falls through to AboutPage(), so a mistyped page
    // id opens the about page instead of failing.
    val body: @Composable () -> Unit = when (pageId) {
            "settings" -> {
                { SettingsIndexPage() }
            }

            "account" -> {
                { AccountManagePage() }
            }

            "security" -> {
                { SecurityPage() }
            }

            "syncset" -> {
                { SyncSettingsPage() }
            }

            "migrate" -> {
                { AccountMigratePage() }
            }

            "importexport" -> {
                { ImportExportPage() }
            }

            "importconflicts" -> {
                { ImportConflictsPage() }
            }

            "webdav" -> {
                { WebDavPage() }
            }

            "trash" -> {
                { TrashPage() }
            }

            "trashp" -> {
                { TrashPlatformPage() }
            }

            "multiaccount" -> {
                { MultiAccountPage() }
            }

            "accountusers" -> {
                { AccountUsersPage() }
            }

            "haptic" -> {
                { HapticSettingsPage() }
            }

            "history" -> {
                { HistoryPasswordPage() }
            }

            "appearance" -> {
                { AppearancePage() }
            }

            else -> {
                { AboutPage() }
            }
        }
    // The title falls back to the current tab's title when pageTitleOf returns blank text.
    val title = pageTitleOf(pageId).ifBlank { tabTitleOf(Nav.tab) }
    val bar: (@Composable () -> Unit)? = if (LayoutFlags.wide.value) null else ({ GlassTopBar { SettingsPageHostTopBar(title) } })
    GlassScaffold(topBar = bar, content = {
        if (pageId in SELF_SCROLL_PAGES) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { body() }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                val scroll = rememberScrollState()
                // Every page in the shared column gets the top inset before its body and 28dp plus
                // glassNavBarSpace() after it; the scrollbar uses the same top and bottom values,
                // so it spans exactly the padded content band.
                Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Spacer(Modifier.height(contentTopSpace(0.dp))); body(); Spacer(Modifier.height((28.dp + glassNavBarSpace()))) }
                VerticalScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = contentTopSpace(0.dp), end = 2.dp, bottom = (28.dp + glassNavBarSpace())))
            }
        }
    })
}

/**
 * Writes the mode both to SettingsStore and to AppC.mode, the same two-step pattern the theme
 * colour toggle and picker use.
 */
internal fun setThemeMode(v: Int) { SettingsStore.update { it.themeMode = v }; AppC.mode = v }

// ── Appearance ──
@Composable
fun AppearancePage() {
    var showPicker by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        SectionLabel("深色模式")
        PmGroup(Modifier.fillMaxWidth()) {
            // 主题模式（跟随系统 / 浅色 / 深色）与纯黑模式。
            ThemeModeGroup(this)
        }
        // The backdrop section appears only when micaSupported is true or the platform label is
        // exactly "Android".
        if (micaSupported || platformLabel == "Android") {
            Spacer(Modifier.height(14.dp)); SectionLabel("背景效果")
            PmGroup(Modifier.fillMaxWidth()) {
                BackdropEffectGroup(this)
            }
        }
        Spacer(Modifier.height(14.dp)); SectionLabel("主题色")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The toggle updates SettingsStore and AppC.themeCustom together; the colour row
                // below is shown only while the stored flag is on.
                ToggleRow("自定义主题色", SettingsStore.current.themeCustom, onToggle = {
                    SettingsStore.update { s -> s.themeCustom = it }; AppC.themeCustom = it
                })
                if (SettingsStore.current.themeCustom) {
                    ThinDivider()
                    Row(Modifier.fillMaxWidth().height(52.dp).clickableNoRipple { showPicker = true }, verticalAlignment = Alignment.CenterVertically) {
                        Text("主题色", Modifier.weight(1f), color = AppC.textSecondary, fontSize = 15.sp)
                        Box(Modifier.size(26.dp).clip(CircleShape).background(AppC.themeColor))
                        Spacer(Modifier.width(8.dp))
                        Text(hexOf(AppC.themeColor), color = AppC.textFaint, fontSize = 12.sp)
                    }
                }
            }
        }
    }
    // The picked Color is stored as a hex string in settings and set on AppC directly, then the
    // dialog closes; preset swatches and the confirm button both end up here.
    if (showPicker) ColorPickerDialog({ showPicker = false }, {
        SettingsStore.update { s -> s.themeColor = hexOf(it) }; AppC.themeColor = it; showPicker = false
    })
}

// ── Haptic ──
@Composable
fun HapticSettingsPage() {
    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // The setting is stored before the tap haptic, so the confirming tap already runs under
            // the newly chosen setting.
            ToggleRow("启用触感反馈", HapticPref.enabled(), onToggle = {
                HapticPref.setEnabled(it); haptic(HapticKind.TAP)
            })
        }
    }
}

/**
 * Theme colour picker: a row of ten preset swatches plus a hex text field, which is parsed on
 * confirm.
 */
@Composable
fun ColorPickerDialog(onDismiss: () -> Unit, onPick: (Color) -> Unit) {
    // Each preset is a fully opaque ARGB value; toLong keeps the same bits and Color(Long) reads
    // the low 32 bits as ARGB. Tapping a swatch calls onPick at once, bypassing the text field.
    val presets = listOf(0xFF29B6F6UL, 0xFF3498DBUL, 0xFF1ABC9CUL, 0xFF27AE60UL, 0xFF8E44ADUL,
        0xFFE74C3CUL, 0xFFE67E22UL, 0xFFF0AD4EUL, 0xFF607D8BUL, 0xFF2C3E50UL).map { Color(it.toLong()) }
    // The text field starts with the current theme colour in hex, so confirming without edits
    // applies the same colour again.
    var hex by remember { mutableStateOf(hexOf(AppC.themeColor)) }
    PmDialog(title = "选择主题色", onDismiss = onDismiss, confirmText = "确定", dismissText = "默认", onConfirm = {
        // An unparsable entry falls back to the default theme colour
        onPick(parseHexColor(hex) ?: DEFAULT_THEME)
    }) {
        Column {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (color in presets) {
                    Box(
                        Modifier.size(32.dp).clip(CircleShape).background(color)
                            .clickableNoRipple { onPick(color) }
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            FieldLabel("或输入 #RRGGBB")
            PmField(hex, { hex = it }, "#29B6F6", FieldKind.RAW)
        }
    }
}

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
    // bioText, bioBusy and bioNudge are plain MutableStates handed to SecurityBiometricContent,
    // which reads and writes them; an increment of bioNudge triggers the shake effect below.
    val bioText = remember { mutableStateOf("") }
    val bioBusy = remember { mutableStateOf(false) }
    val bioNudge = remember { mutableStateOf(0) }
    // shake animates from 1 back to 0 and is read by SecurityBiometricContent.
    val shake = remember { Animatable(0f) }
    // 等待主密码校验后执行的操作；null 表示无
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    // A non-null pendingAction makes the page show MasterGateDialog; the action runs only from
    // that dialog's onPass.
    var pendingAction by pending

    // 敏感操作先交给 MasterGateDialog，校验通过后再执行
    fun guard(action: () -> Unit) {
        pendingAction = action
    }

    // 打开本页时在 Windows 上重探一次生物识别。
    LaunchedEffect(Unit) {
        // Skipped whenever biometricAvailable() already reports true, so the reprobe only runs
        // after a negative first answer on Windows.
        if (platformLabel == "Windows" && !biometricAvailable()) {
            reprobeBiometric()
        }
    }
    // Each increment of bioNudge restarts this effect and the initial 0 is ignored; the value
    // snaps to 1, holds until 550 ms, then falls to 0 at 1500 ms, so a second nudge mid-animation
    // starts again from 1.
    LaunchedEffect(bioNudge.value) {
        if (bioNudge.value == 0) return@LaunchedEffect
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
                // AppState.pinConfigured drives both the status text and which entries the section
                // lists.
                val pinStatus = if (AppState.pinConfigured) "已设置" else "未设置"
                ExpandSection(
                    label = "PIN 码",
                    expanded = pinOpen,
                    onToggle = { pinOpen = !pinOpen },
                    detail = pinStatus,
                ) {
                    if (AppState.pinConfigured) {
                        // Changing or setting the PIN first passes the password gate; pinFlow
                        // becomes "set", opening SetPinDialog, only after onPass.
                        EntryRow("修改 PIN 码") { guard { pinFlow = "set" } }
                        ThinDivider()
                        // Removing asks for confirmation first and the password gate second; see
                        // the removal dialog at the end of the page.
                        EntryRow("移除 PIN 码") { showRemovePin = true }
                    } else {
                        EntryRow("设置 PIN 码") { guard { pinFlow = "set" } }
                    }
                }
            }
        }

        // ── 生物识别 ──────────────────────────────────────────
        val bioAvailable = biometricAvailable() || biometricHardwarePresent()
        // The section shows when biometrics are usable now or when the hardware is present, so a
        // device whose hardware is not currently usable still gets the section.
        if (bioAvailable) {
            Spacer(Modifier.height(12.dp))
            PmGroup(Modifier.fillMaxWidth()) {
                // 开关、提示与系统验证；开或关都先过账户密码（pending → MasterGateDialog）
                SecurityBiometricContent(shake, bioText, bioNudge, bioBusy, pending)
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
            onPass = {
                pendingAction = null
                action()
            },
        )
    }
    // Confirm closes this dialog before guard parks removePin, so the password dialog replaces the
    // confirmation instead of stacking on it; dismissing the gate leaves the PIN in place.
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

/** 安全页的设备组：进入设备管理（列出、改名、踢出）。 */
@Composable
private fun ColumnScope.deviceManagementGroup() {
    // Shows the same device count and opens the same page as the device entry on
    // AccountManagePage.
    Column(Modifier.padding(horizontal = 16.dp)) {
        val n = deviceEntryCount()
        EntryRow("设备管理", if (n > 0) "$n 台设备" else "") { Nav.push("accountusers") }
    }
}

/** 自动锁定：离开应用即锁，或在后台停留超时后锁（0 = 不自动锁定）。 */
@Composable
private fun ColumnScope.autoLockGroup() {
    Column(Modifier.padding(horizontal = 16.dp)) {
        // Locking on leave supersedes the timeout, so the timeout choice is hidden while it is on
        // and the stored lockTimeoutSec stays as it was.
        ToggleRow("离开应用立即锁定", SettingsStore.current.lockOnLeave) { v -> SettingsStore.update { it.lockOnLeave = v } }
        if (!SettingsStore.current.lockOnLeave) {
            ThinDivider()
            // Option values are seconds: 30, 60, 300 (5 × 60) and 900 (15 × 60), while 0 means no
            // automatic lock.
            ChoiceRow("后台超时锁定", listOf("30 秒" to 30, "1 分钟" to 60, "5 分钟" to 300, "15 分钟" to 900, "不自动锁定" to 0),
                SettingsStore.current.lockTimeoutSec, 120.dp) { v -> SettingsStore.update { it.lockTimeoutSec = v } }
        }
    }
}

/** 移除 PIN 码确认框的正文。 */
@Composable
private fun removePinContent() {
    Text("移除后，解锁要用账户密码（或已开启的生物识别）。", color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
}

// 账户密码二次验证弹窗：密码 + 显示/隐藏，验证通过后调用 onPass（调 AppState.verifyMasterAsync）。
@Composable
private fun MasterGateDialog(onDismiss: () -> Unit, onPass: () -> Unit) {
    // Field text, visibility and error are separate states, so the field callbacks below can be
    // remembered without keys and still see current values.
    val masterState = remember { mutableStateOf("") }
    val showMasterState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    // While AppState.busy the button reads as verifying, and submitMasterGate ignores taps in that
    // state.
    val confirmLabel = if (AppState.busy) "正在验证…" else "确认"
    // The confirm button and the keyboard done action (onSubmit below) call the same
    // submitMasterGate with the same states.
    val onConfirm = remember(onPass) {
        { submitMasterGate(masterState, onPass, errorState) }
    }
    PmDialog("确认账户密码", onDismiss, confirmLabel, onConfirm = onConfirm) {
        // Typing clears a previous error, so the message only ever refers to the last attempt.
        val onValueChange = remember {
            { value: String ->
                masterState.value = value
                errorState.value = ""
            }
        }
        val onSubmit = remember(onPass) {
            { submitMasterGate(masterState, onPass, errorState) }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "PIN 码和生物识别都能绕过账户密码，改动前先确认是你本人。",
                color = AppC.textMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(8.dp))
            PmField(
                masterState.value,
                onValueChange,
                "账户密码",
                FieldKind.SECRET,
                showMasterState.value,
                false,
                onSubmit,
                false,
                false,
                Modifier,
                {
                    // 切换密码明文/隐藏显示
                    TextButton(onClick = { showMasterState.value = !showMasterState.value }) {
                        Text(if (showMasterState.value) "隐藏" else "显示")
                    }
                }
            )
            if (errorState.value.length > 0) {
                Text(
                    text = errorState.value,
                    modifier = Modifier.padding(top = 6.dp),
                    color = AppC.danger,
                    fontSize = 12.sp
                )
            }
        }
    }
}

// SecurityPage 的状态读写
private fun securityPageText(state: MutableState<String>): String = state.value
private fun securityPageEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setSecurityPageEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun securityPageLabel(state: MutableState<String>): String = state.value
private fun securityPageToggle(state: MutableState<Boolean>): Boolean = state.value
internal fun setSecurityPageToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun securityPageSwitch(state: MutableState<Boolean>): Boolean = state.value
private fun setSecurityPageSwitch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun securityPageTitle(state: MutableState<String>): String = state.value
internal fun securityPageOn(state: MutableState<Boolean>): Boolean = state.value
internal fun setSecurityPageOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun securityPageCount(state: MutableState<Int>): Int = state.value
internal fun setSecurityPageCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun securityPageAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun setSecurityPageAction(state: MutableState<(() -> Unit)?>, action: (() -> Unit)?) {
    state.value = action
}

// 能验证账户密码时先挂起操作等待验证，否则直接执行
internal fun securityPageGuard(state: MutableState<(() -> Unit)?>, action: () -> Unit) {
    // When AppState cannot verify a master password the action runs at once; otherwise it is
    // stored in the state and waits there.
    if (!AppState.canVerifyMaster()) {
        action()
    } else {
        setSecurityPageAction(state, action)
    }
}

private fun securityPageClearAndInvoke(action: () -> Unit, state: MutableState<(() -> Unit)?>) {
    // The slot is cleared before the action runs, so an action that parks a new pending action
    // keeps it instead of having it erased afterwards.
    setSecurityPageAction(state, null)
    action()
}

private fun submitMasterGate(
    state: MutableState<String>,
    onPass: () -> Unit,
    errorState: MutableState<String>
) {
    // Taps are ignored while a verification is running and while the field is empty, so repeated
    // taps do not start parallel checks.
    if (AppState.busy) {
        return
    }
    if (state.value.length == 0) {
        return
    }
    // On success onPass runs; on failure only the error text is set and the dialog stays open;
    // flushUiState is called after either outcome.
    AppState.verifyMasterAsync(state.value) { ok ->
        if (ok) {
            onPass()
        } else {
            errorState.value = "账户密码不正确"
        }
        flushUiState()
    }
}

@Composable
fun ChangeMasterDialog(onDone: () -> Unit) {
    // 原账户密码（仅在已有主密码时）+ 新账户密码 + 确认新账户密码；尚无主密码时改为"设置账户密码"。
    var oldPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    // Decided once when the dialog opens: without a master slot the dialog sets a first password
    // and hides the old-password field.
    val settingNew = remember { !AppState.hasMasterSlot() }
    val title = if (settingNew) "设置账户密码" else "更改账户密码"

    // 忙碌时忽略；校验新密码策略与两次输入一致后异步提交。
    fun submit() {
        if (AppState.busy) return
        // The policy check comes before the mismatch check, so a new password the policy rejects
        // reports the policy message even when the confirmation differs.
        passwordPolicyError(newPw)?.let { err = it; return }
        if (newPw != confirm) { err = "两次输入不一致"; return }
        if (settingNew) {
            // Both async paths close the dialog on success and, on failure, leave every field
            // filled with an error line below.
            AppState.setMasterPasswordAsync(newPw) { ok ->
                if (ok) onDone() else err = "设置失败，请重试"
            }
        } else {
            AppState.changeMasterAsync(oldPw, newPw) { ok ->
                if (ok) onDone() else err = "原账户密码错误或写入失败"
            }
        }
    }

    PmDialog(
        title = title,
        onDismiss = onDone,
        confirmText = if (AppState.busy) "正在验证…" else "更改",
        onConfirm = { submit() }
    ) {
        Column {
            if (!settingNew) {
                // The old-password field exists only when changing; its done key submits, as does
                // the confirmation field, while the new-password field has no done action.
                PmField(oldPw, { oldPw = it }, "原账户密码", kind = FieldKind.SECRET, onDone = { submit() })
                Spacer(Modifier.height(8.dp))
            }
            PmField(newPw, { newPw = it }, "新账户密码（至少 8 位）", kind = FieldKind.SECRET)
            StrengthBar(newPw)
            Spacer(Modifier.height(8.dp))
            PmField(confirm, { confirm = it }, "确认新账户密码", kind = FieldKind.SECRET, onDone = { submit() })
            if (err.isNotEmpty()) Text(err, color = AppC.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// —— 「查看 / 复制账户密钥」——————————————————————————————————————
// 先用账户密码验证，验证通过后展示本机保存的账户密钥，并可复制。
@Composable
private fun ViewRecoveryDialog(onDismiss: () -> Unit) {
    var master by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var verified by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var copySeq by remember { mutableStateOf(0) }
    val clipboard = LocalClipboardManager.current

    // Same guards as submitMasterGate (busy or empty input are ignored), but success flips the
    // dialog into its second phase instead of calling back.
    fun submit() {
        if (AppState.busy || master.isEmpty()) return
        AppState.verifyMasterAsync(master) { ok ->
            if (ok) verified = true else err = "账户密码不正确"
            flushUiState()
        }
    }

    // One dialog in two phases: title, button label and confirm action switch once verified is
    // true, after which confirm simply closes.
    val title = if (verified) "账户密钥" else "确认账户密码"
    val confirmLabel = if (AppState.busy) "正在验证…"
    else if (verified) "完成" else "确认"
    // The lambda is remembered against onDismiss only; verified is read through its state delegate
    // when the lambda runs, so the remembered lambda still sees the current phase.
    val onConfirm = remember(onDismiss) { { if (verified) onDismiss() else submit() } }
    PmDialog(title, onDismiss, confirmText = confirmLabel, onConfirm = onConfirm) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            if (!verified) {
                PmField(
                    master, { master = it; err = "" }, "账户密码", FieldKind.SECRET,
                    onDone = { submit() },
                )
                if (err.isNotEmpty()) {
                    Text(err, modifier = Modifier.padding(top = 6.dp), color = AppC.danger, fontSize = 12.sp)
                }
            } else {
                // A null recovery code is treated like an empty one and shows the explanation
                // instead of a blank code.
                val recoveryCode = AppState.currentRecoveryCode() ?: ""
                if (recoveryCode.isEmpty()) {
                    Text(
                        "本机还没有这个账户的账户密钥。用账户密码解锁并同步一轮就会补齐；也可以在改过密码的那台设备上查看。",
                        color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
                    )
                } else {
                    Text(
                        "请妥善保存；账户密钥与账户密码同时丢失时，账户将无法找回。",
                        color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        recoveryCode,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                        color = AppC.titleDark,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    val copyAction = remember(clipboard, recoveryCode) {
                        {
                            val ok = runCatching { clipboard.setText(AnnotatedString(recoveryCode)) }.isSuccess
                            if (ok) {
                                haptic(HapticKind.TAP)
                                copied = true
                                copySeq += 1
                            }
                        }
                    }
                    TextButton(onClick = copyAction) { Text(if (copied) "已复制" else "复制") }
                    // 复制提示自动复原
                    LaunchedEffect(copySeq) {
                        if (copySeq > 0) {
                            delay(2000)
                            copied = false
                        }
                    }
                }
            }
        }
    }
}

// Lists the password stamps of the entry in Nav.historyId, with a reveal toggle
// and a copy action for each stamp.
@Composable
fun HistoryPasswordPage() {
    // The entry is looked up by Nav.historyId, with a null id passed as an empty string.
    val vault = AppState.vault
    val item = vault.entryById(Nav.historyId.orEmpty())
    // The reveal flag is keyed on Nav.historyId, so opening history for another entry starts with
    // passwords hidden.
    val reveal = remember(Nav.historyId) { mutableStateOf(false) }
    if (item == null) {
        Text(
            text = "这个条目已经不在了",
            color = AppC.textFaint,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 20.dp),
        )
        return
    }

    // pwStampsOf supplies the stamps in display order; the first one is labelled as the current
    // password and the rest as used ones.
    val stamps = pwStampsOf(item)
    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column(
            Modifier.padding(horizontal = 16.dp),
        ) {
            ToggleRow(
                label = "显示密码",
                checked = reveal.value,
                onToggle = { reveal.value = it },
            )
        }
    }
    Spacer(Modifier.height(12.dp))

    stamps.forEachIndexed { index, stamp ->
        PmGroup(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Row(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Example: a 20-character password shows 14 bullets and a 6-character one shows 6,
                // so hidden length is exact only up to 14.
                Column(Modifier.weight(1f)) {
                    // Hidden passwords show at most 14 bullets.
                    Text(
                        text = if (reveal.value) stamp.pw else "•".repeat(stamp.pw.length.coerceAtMost(14)),
                        color = AppC.textPrimary,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = (if (index == 0) "当前密码 · " else "用过 · ") + formatStamp(stamp.at),
                        color = AppC.textFaint,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                Text(
                    text = "复制",
                    color = AppC.accent,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickableNoRipple(HapticKind.SUCCESS) { copySecret(stamp.pw) }
                        .padding(8.dp),
                )
            }
        }
    }
    // The note about keeping the last five appears only when more than one stamp exists.
    if (stamps.size > 1) {
        Text(
            text = "只保留最近 5 条。",
            color = AppC.textFaint,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 6.dp, top = 2.dp),
        )
    }
}

/**
 * Tappable row with a title, a status that uses the success colour when ok is true, and a chevron.
 */
@Composable
private fun SyncChannelRow(
    title: String,
    status: String,
    ok: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).clickableNoRipple(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = AppC.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = status,
            color = if (ok) AppC.success else AppC.textFaint,
            fontSize = 13.sp
        )
        Spacer(Modifier.width(6.dp))
        Icon(AppIcons.keyboardArrowRight, null, Modifier.size(20.dp), AppC.textFaint2)
    }
}

/**
 * 同步反馈文本：显示 [SyncManager.message]（错误为红色、成功为绿色、其余为灰色）与上次同步时间；
 * 两者皆无时不显示任何内容。
 *
 * @param modifier 由调用方布局，默认无 padding。
 */
@Composable
fun SyncStatusLine(modifier: Modifier = Modifier) {
    val message = SyncManager.message
    val lastSyncAt = SettingsStore.current.lastSyncAt
    // Returns before drawing anything when there is neither a message nor a recorded sync time.
    if (message.isEmpty() && lastSyncAt <= 0L) return
    Column(modifier) {
        if (message.isNotEmpty()) {
            val color = when (SyncManager.phase) {
                SyncPhase.ERROR -> AppC.danger
                SyncPhase.OK -> AppC.success
                else -> AppC.textMuted
            }
            Text(message, color = color, fontSize = 12.sp, lineHeight = 17.sp)
        }
        if (lastSyncAt > 0L) {
            // The spacer only separates the two lines when both are present.
            if (message.isNotEmpty()) Spacer(Modifier.height(4.dp))
            Text("上次同步 ${formatAgo(lastSyncAt)}", color = AppC.textFaint, fontSize = 11.sp)
        }
    }
}

/** 相对时间：「刚刚」「3 分钟前」「2 小时前」「5 天前」；一个月以上显示日期时间。 */
internal fun formatAgo(ms: Long): String {
    // Seconds elapsed are floored by integer division; a stamp 9000 s ago gives 9000 / 3600 = 2,
    // "2 小时前", and a stamp in the future gives a negative value, which reads "刚刚".
    val sec = (nowMillis() - ms) / 1000
    // Thresholds are 60 s, 3600 s, 86400 s and 30 × 86400 = 2,592,000 s; from 30 days on the
    // absolute formatStamp text is shown instead.
    return when {
        sec < 60 -> "刚刚"
        sec < 3600 -> "${sec / 60} 分钟前"
        sec < 86400 -> "${sec / 3600} 小时前"
        sec < 30 * 86400 -> "${sec / 86400} 天前"
        else -> formatStamp(ms)
    }
}

@Composable fun SyncSettingsPage() {
    // Local accounts get a migration entry in place of the WebDAV row, since they have no server
    // to configure.
    val local = isLocalAccount()
    val dav = webdavConfigured()

    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                if (local) {
                    EntryRow("将账户迁至 WebDAV 网盘", "本地账户") {
                        Nav.push("migrate")
                    }
                } else {
                    val davState = if (dav) "已连接" else "未设置"
                    // Both the status text and its colour come from webdavConfigured().
                    SyncChannelRow("WebDAV 网盘", davState, dav) { Nav.push("webdav") }
                }
                // Windows 端专属：关闭窗口是否仍在后台同步
                if (platformLabel == "Windows") {
                    ThinDivider()
                    val closeToTray = SettingsStore.current.closeToTray
                    ToggleRow("关掉窗口仍在后台同步", closeToTray) { v ->
                        SettingsStore.update { it.closeToTray = v }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Passes force = true so SyncManager can tell this request apart from syncs it starts on
        // its own.
        BigButton("立即同步", Modifier.fillMaxWidth(), true) { SyncManager.syncNow(force = true) }

        SyncStatusLine(Modifier.padding(start = 4.dp, top = 10.dp))

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Full-width tip box using the palette's warn background and warn text colours.
 */
@Composable fun WarnTipBox(text: String) {
    val c = AppC
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(c.warnBg)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = c.warnText, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

@Composable
fun WebDavPage() {
    // url is a draft seeded from settings; DavFields edits it, and the plain-HTTP warning below
    // reacts to the draft as typed.
    var url by remember { mutableStateOf(SettingsStore.current.webdavUrl) }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DavFields(url, { v -> url = v })
        }
    }
    // Warn when the configured server is reached over plain HTTP.
    if (url.startsWith("http://")) {
        PmGroup(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        ) {
            PmInfo(
                "Plain HTTP: your Matrix username, password and the minted WebDAV token are sent in cleartext to this server. Use an https:// URL, or only connect over a private/VPN link.",
                tone = PmInfoTone.Warn,
            )
        }
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection { Text("Tip") }
        PmInfo("💡 Pinned certs (HTTPS) survive cert rotation through any CDN/TLS-terminating proxy, as long as your webdav.* origin keeps a stable cert.")
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection {
            Text("Access")
            PmInfo("Use the Open from WebDAV button in the bottom bar as a shortcut to your configured server.")
        }
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection {
            Text("Load from URL")
            PmInfo("Verifies the webdav.* server against the web PKI only, with no pinned certificate. Storage and import only — decrypting still needs the Vault phrase.")
        }
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection {
            Text("Security")
            PmInfo(
                "PassMuse never stores the server password on this device. Only the long-lived device token minted from it (WebDAV Mint) is kept under local app storage (Android private app data). Logging into a new device will invalidate the tokens of all others logged in the same account — all other devices will need to re-login.",
            )
        }
    }

}

/** Render a paired device as "deviceId · Platform". */
private fun deviceIdLine(deviceId: String, code: String): String {
    // Example: id "a1" with code "" renders "a1"; a non-empty code adds " · " and the platform
    // display name.
    val platform = if (code.isEmpty()) "" else platformDisplayName(code)
    return if (platform.isEmpty()) deviceId else "$deviceId · $platform"
}

/**
 * The best-known platform code for another device; falls back to the trust store when the
 * record has none.
 */
private fun otherDevicePlatform(d: UserDeviceRec): String = d.platform.ifEmpty {
    // Falls back to the trust store and then to an empty string, which makes deviceIdLine print
    // the id alone.
    TrustStore.find(d.deviceId)?.platform ?: ""
}

@Composable
fun AccountUsersPage() {
    // Holds the device id awaiting kick confirmation; null means no dialog is shown.
    val kickTarget = remember { mutableStateOf<String?>(null) }
    // "改名"对话框可见性。
    val editName = remember { mutableStateOf(false) }
    // 进账户页即同步一次(已解锁、开启自动同步且已配置时)。
    LaunchedEffect(Unit) {
        if (AppState.status == AppStatus.UNLOCKED
            && SyncManager.autoSyncEnabled() && SyncManager.anyConfigured()) {
            SyncManager.syncNow(true, false)
        }
    }
    // This device's record is split from the others: it is pinned first with rename, while the
    // rest are listed after it with kick actions.
    val myId = DeviceIdentity.deviceId()
    val all = AppState.getProfileDevices()
    val myRec = all.firstOrNull { it.deviceId == myId }
    val others = all.filter { it.deviceId != myId }
    // 本机行显示名:优先用户设的设备名(SettingsStore.deviceName)→ 设备记录里的名字(myRec.name)→「本机」。
    val localName = SettingsStore.current.deviceName.ifBlank { myRec?.name ?: "" }
        .ifBlank { "本机" }

    // 本机置顶(特殊徽章 + 不提供踢出 + 可改名)。
    PmGroup(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(localName + "（本机）", fontSize = 15.sp, color = AppC.textPrimary,
                        fontWeight = FontWeight.Medium)
                    // This device's platform comes from currentPlatformCode() rather than from its
                    // record.
                    Text(deviceIdLine(myId, currentPlatformCode()),
                        fontSize = 11.sp, color = AppC.textFaint)
                    val ms = myRec?.addedAt ?: 0L
                    if (ms > 0L) {
                        Text("加入于 " + formatAgo(ms), fontSize = 11.sp, color = AppC.textFaint)
                    }
                }
                Text("改名", fontSize = 13.sp, color = AppC.accent,
                    modifier = Modifier.clickableNoRipple {
                        editName.value = true
                    }.padding(8.dp))
            }
        }
    }

    // 其他设备(可踢出)。
    for (d in others) {
        PmGroup(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(d.name.ifBlank { "未命名设备" }, fontSize = 15.sp,
                        color = AppC.textPrimary, fontWeight = FontWeight.Medium)
                    // 其他设备用记录里的平台(otherDevicePlatform);本机行用 currentPlatformCode()。
                    Text(deviceIdLine(d.deviceId, otherDevicePlatform(d)),
                        fontSize = 11.sp, color = AppC.textFaint)
                    if (d.addedAt > 0L) {
                        Text("加入于 " + formatAgo(d.addedAt), fontSize = 11.sp,
                            color = AppC.textFaint)
                    }
                }
                Text("踢出", fontSize = 13.sp, color = AppC.danger,
                    modifier = Modifier.clickableNoRipple {
                        kickTarget.value = d.deviceId
                    }.padding(8.dp))
            }
        }
    }

    // 踢出确认。
    val kickId = kickTarget.value
    if (kickId != null) {
        // The target record is looked up again in the same list; a missing record or a blank name
        // gives the generic title "这台设备".
        val rec = all.firstOrNull { it.deviceId == kickId }
        // The error state is keyed on kickId, so choosing another device starts without the
        // previous error.
        val err = remember(kickId) { mutableStateOf("") }
        val kickName = rec?.name?.takeIf { it.isNotBlank() } ?: "这台设备"
        PmDialog(
            title = "踢出${kickName}？",
            onDismiss = { kickTarget.value = null },
            confirmText = "踢出",
            destructive = true,
            onConfirm = { kickDevice(kickId, kickTarget, err) },
            content = {
                Column {
                    if (err.value.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(err.value, fontSize = 12.sp, color = AppC.danger)
                    }
                }
            },
        )
    }

    // 改名对话框(重命名本机)。
    if (editName.value) {
        // The draft is remembered inside this if block, so it is recreated from SettingsStore each
        // time the dialog opens and unsaved edits are dropped on dismiss.
        val nameDraft = remember { mutableStateOf(SettingsStore.current.deviceName) }
        PmDialog(
            title = "本机设备名",
            onDismiss = { editName.value = false },
            confirmText = "保存",
            onConfirm = {
                AppState.renameThisDevice(nameDraft.value)
                editName.value = false
            },
            content = {
                Column {
                    // The keyboard done action saves exactly as the confirm button does.
                    PmField(
                        value = nameDraft.value,
                        onValueChange = { nameDraft.value = it },
                        kind = FieldKind.TEXT,
                        onDone = {
                            AppState.renameThisDevice(nameDraft.value)
                            editName.value = false
                        },
                    )
                }
            },
        )
    }
}

@Composable
fun ImportExportPage() {
    // Export and import messages are kept apart so each shows under its own group.
    var msg by remember { mutableStateOf("") }
    var importMsg by remember { mutableStateOf("") }
    var askXlsx by remember { mutableStateOf(false) }

    // 判重页选完返回后，显示结果
    LaunchedEffect(Unit) {
        // Consumes PendingImport.doneMessage once: it is copied into importMsg and cleared, so
        // later visits to the page do not repeat it.
        if (PendingImport.doneMessage.isNotEmpty()) {
            importMsg = PendingImport.doneMessage
            PendingImport.doneMessage = ""
        }
    }

    // 选文件（.pm 或 .xlsx）
    val openFile = rememberOpenFileLauncher { name, bytes ->
        when (val got = readImportFile(name, bytes)) {
            is ImportRead.Fail -> importMsg = got.message
            is ImportRead.Ok -> {
                // planImport compares the file's items against the current vault items; with no
                // conflicts the plan is applied at once and newCount reported, otherwise the plan
                // is parked in PendingImport and the conflicts page takes over.
                val plan = planImport(got.items, AppState.vault.items, got.label)
                if (plan.conflicts.isEmpty()) {
                    // 不重复：直接并入当前 Vault
                    applyImport(plan)
                    importMsg = "已导入 ${plan.newCount} 条"
                } else {
                    // 有重复：进判重页让用户选
                    PendingImport.plan = plan
                    Nav.push("importconflicts")
                }
            }
        }
    }

    val saveFile = rememberSaveFileLauncher { ok ->
        msg = if (ok) "已导出" else "导出失败"
    }
    // A null export produces an error message without opening the save dialog; otherwise the
    // launcher's result sets "已导出" or "导出失败".
    fun save(ext: String, mime: String, bs: ByteArray?) {
        if (bs == null) msg = "导出失败：没能读到库内容"
        else saveFile(exportFileName(ext), mime, bs)
    }

    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        SectionLabel("导出")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                EntryRow("导出加密库文件（vault.pm）", onClick = {
                    save("pm", "application/octet-stream", exportVaultPmBytes())
                })
                ThinDivider()
                EntryRow("导出表格（xlsx）", onClick = { askXlsx = true })
                if (msg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp)); Text(msg, color = AppC.accent, fontSize = 12.sp)
                }
            }
        }
    }

    if (askXlsx) {
        // busy lives inside the if block, so it is forgotten when the sheet leaves composition and
        // starts false on the next opening; within one showing it blocks a second export.
        var busy by remember { mutableStateOf(false) }
        val actions = listOf(
            QuickAction("导出含密码的表格") {
                if (!busy) { busy = true
                    save("xlsx", XLSX_MIME, exportTableBytes(true)) }
            },
            QuickAction("导出不含密码的表格") {
                if (!busy) { busy = true
                    save("xlsx", XLSX_MIME, exportTableBytes(false)) }
            },
        )
        QuickActionsSheet(actions = actions, onDismiss = { askXlsx = false })
    }

    Spacer(Modifier.height(14.dp))

    Column(Modifier.fillMaxWidth()) {
        SectionLabel("导入")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                EntryRow("从备份文件导入（.pm / .xlsx）", onClick = { openFile() })
                if (importMsg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp)); Text(importMsg, color = AppC.accent, fontSize = 12.sp)
                }
            }
        }
    }
}

// The trash page: it lists deleted items grouped under their parent, with a count for each group,
// and opens the trash view when a row is tapped.
@Composable fun TrashPage() {
    val items = AppState.vault.items
    // pid is the id opened on tap, n the number of deleted children, sortKey orders cards, and
    // orphan marks a parent id with no item left in the vault.
    data class Card(val pid: String, val name: String, val n: Int, val sortKey: Long, val orphan: Boolean)
    val cards = mutableListOf<Card>()
    // 父卡：子项被删的父（带上自己当前名）
    items.filter { it.deleted && it.parentId != null }
        .groupBy { it.parentId!! }
        .forEach { (pid, kids) ->
            val parent = items.firstOrNull { it.id == pid }
            // A missing parent gives the name "—", sortKey Long.MAX_VALUE and orphan true, which
            // pushes the card to the end.
            cards.add(Card(pid,
                parent?.title?.takeIf { it.isNotBlank() } ?: "—",
                kids.size, parent?.sortKey ?: Long.MAX_VALUE, parent == null))
        }
    // 顶层直删项（覆盖全量平台下顶层删的情况）：用自身 title 作卡名、直接进自身回收视图
    items.filter { it.deleted && it.isPlatform() }.forEach { it ->
        if (!cards.any { c -> c.pid == it.id }) {
            // Deleted platforms without deleted children get a card with count 0; a platform
            // already carded through its children is not added twice.
            cards.add(Card(it.id, it.title.ifBlank { "（未命名）" }, 0, it.sortKey, false))
        }
    }
    // Sorting puts non-orphans first (false before true), then by sortKey, then by id; cards with
    // (orphan, 5), (not orphan, 9) and (not orphan, 2) come out as 2, 9, then the orphan.
    val sorted = cards.sortedWith(compareBy({ it.orphan }, { it.sortKey }, { it.pid }))
    if (sorted.isEmpty()) { EmptyHint("回收站是空的"); return }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        sorted.forEach { c ->
            PmGroup(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 14.dp)
                    .clickableNoRipple {
                        // trashId is set before the push because TrashPlatformPage reads it to
                        // find the platform.
                        Nav.trashId = c.pid
                        Nav.push("trashp")
                    },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(c.name, Modifier.weight(1f), color = AppC.textBody, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(c.n.toString(), color = AppC.textFaint, fontSize = 13.sp)
                    Spacer(Modifier.size(6.dp))
                    Icon(AppIcons.keyboardArrowRight, null, Modifier.size(20.dp), AppC.textFaint2)
                }
            }
        }
    }
}

// Trashed accounts of one platform, with restore / purge actions for each account and, while the
// platform itself is still in the trash, for the whole platform.
// When neither the platform nor any of its trashed accounts is left, the page pops back.
@Composable
fun TrashPlatformPage() {
    val state = AppState
    val id = Nav.trashId

    // The platform itself (actionable only while it is still deleted) and its deleted accounts,
    // ordered by sort key.
    val parent = if (id == null) null else state.vault.items.find { it.id == id }
    // Rows are only the deleted children of this id, in sortKey order; the platform item itself is
    // handled through parent.
    val rows = if (id == null) emptyList<VaultItem>() else
        state.vault.items.filter { it.parentId == id && it.deleted && it.parentId != null }.sortedBy { it.sortKey }
    // The platform buttons need the item to exist and still be deleted, so a restored platform
    // loses them while its trashed accounts stay listed.
    val hasParent = parent != null && parent.deleted

    // Leave the page once nothing of this platform is left in the trash.
    val gone = rows.isEmpty() && !hasParent
    // The effect is keyed on both inputs and navigates back once both turn empty; the check just
    // below shows a hint for the frame before the navigation lands.
    LaunchedEffect(rows.isEmpty(), hasParent) { if (gone) Nav.goBack() }

    if (gone) {
        EmptyHint("这个平台已不在回收站里")
        return
    }

    // Which row is waiting on a Restore/purge-forever confirmation dialog.
    var pendingRestore by remember { mutableStateOf<String?>(null) }
    var pendingPurge by remember { mutableStateOf<String?>(null) }
    // Same pattern one step up: restoring/purging the whole platform, confirmed before acting.
    var confirmRestorePlatform by remember { mutableStateOf(false) }
    var confirmPurgePlatform by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        rows.forEach { item ->
            PmGroup(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.title.ifBlank { "（未命名）" }, Modifier.weight(1f), color = AppC.textBody, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    RowActionIcon(AppIcons.undo, "恢复", AppC.accent) { pendingRestore = item.id }
                    RowActionIcon(AppIcons.delete, "彻底删除", AppC.danger) { pendingPurge = item.id }
                }
            }
        }
        if (hasParent) {
            Spacer(Modifier.height(16.dp))
            // Platform-wide actions, below the account rows.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BigButton("恢复此平台", Modifier.weight(1f), filled = true) { confirmRestorePlatform = true }
                BigButton("彻底删除此平台", Modifier.weight(1f), danger = true) { confirmPurgePlatform = true }
            }
        }
    }
    // Each confirmation runs its AppState action and then clears its own slot; dismissing only
    // clears the slot.
    pendingRestore?.let { targetId ->
        PmDialog(
            title = "恢复此账号？",
            onDismiss = { pendingRestore = null },
            confirmText = "恢复",
            onConfirm = { state.restore(targetId); pendingRestore = null },
        )
    }
    pendingPurge?.let { targetId ->
        PmDialog(
            title = "彻底删除此账号？",
            onDismiss = { pendingPurge = null },
            confirmText = "彻底删除", destructive = true,
            onConfirm = { state.purgeForever(targetId); pendingPurge = null },
            content = { Text("此操作无法撤销", color = AppC.textBody, fontSize = 14.sp) },
        )
    }
    // Restoring the platform works through parent's id and keeps the page open, so any trashed
    // accounts remain listed with their own actions.
    if (confirmRestorePlatform) {
        PmDialog(
            title = "恢复此平台？",
            onDismiss = { confirmRestorePlatform = false },
            confirmText = "恢复",
            onConfirm = { parent?.id?.let { state.restore(it) }; confirmRestorePlatform = false },
        )
    }
    // Purging the platform also leaves the page at once rather than waiting for the emptiness
    // check above.
    if (confirmPurgePlatform) {
        PmDialog(
            title = "彻底删除此平台？",
            onDismiss = { confirmPurgePlatform = false },
            confirmText = "彻底删除", destructive = true,
            onConfirm = { parent?.id?.let { state.purgeForever(it) }; confirmPurgePlatform = false; Nav.goBack() },
            content = { Text("此操作无法撤销", color = AppC.textBody, fontSize = 14.sp) },
        )
    }
}

// About screen: app info rows, the donation dialog and the repository link.
@Composable
fun AboutPage() {
    var showDonate by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text("PasswordManager", fontSize = 18.sp, modifier = Modifier.padding(16.dp))
    }
    Spacer(Modifier.height(12.dp))
    PmGroup(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            InfoRow("版本", "v1.0.0")
            ThinDivider()
            InfoRow("系统", platformLabel)
            ThinDivider()
            InfoRow("字体", "MiSans")
            ThinDivider()
            EntryRow("赞赏", onClick = { showDonate = true })
            ThinDivider()
            EntryRow("GitHub", if ("https://code.example/sample-dev/PasswordManager".isBlank()) "待补充" else "打开仓库") {
                if ("https://code.example/sample-dev/PasswordManager".isBlank()) {
                    note = "仓库地址还没填上，后续版本开放入口"
                } else if (!openExternalUrl("https://code.example/sample-dev/PasswordManager")) {
                    // The note line appears under the group when openExternalUrl returns false.
                    note = "系统里没有能打开链接的程序"
                }
            }
        }
    }
    if (note.isNotEmpty()) {
        Text(note, color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(start = 6.dp, top = 10.dp))
    }
    Text(
        "Powered by sample-dev",
        color = AppC.textDisabled,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    )
    if (showDonate) {
        // No built-in buttons and no dismissal by tapping outside, so the dialog is closed through
        // the "好的" button below, which clears showDonate.
        PmDialog(
            title = "赞赏",
            onDismiss = { showDonate = false },
            showButtons = false,
            dismissOnClickOutside = false
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    RewardImage(Modifier.fillMaxSize())
                }
                Spacer(Modifier.height(10.dp))
                Text("微信扫一扫，赞赏作者。", color = AppC.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Saving plays a tap haptic, calls saveRewardImageToGallery and leaves the
                    // dialog open.
                    TextButton(onClick = {
                        haptic(HapticKind.TAP)
                        saveRewardImageToGallery()
                    }) { Text("保存到相册", color = AppC.accent) }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = {
                            haptic(HapticKind.TAP)
                            showDonate = false
                        },
                        shape = CardShape,
                        colors = ButtonDefaults.buttonColors(containerColor = AppC.accentFill, contentColor = readableOn(AppC.accentFill))
                    ) { Text("好的") }
                }
            }
        }
    }
}
