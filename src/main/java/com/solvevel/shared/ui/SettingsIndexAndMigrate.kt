/*
 * Drives the account migration page between a local account and a WebDAV account, and also draws
 * the settings index, the WebDAV fields and small row widgets. The migration flow runs as a chain
 * of steps that share one set of MutableState holders created in AccountMigratePage:
 * submitMigration checks the slot, afterRemoteCheck and continueAfterCloudKey pick the next
 * prompt, and upload finishes the job. Each network step sets busy, runs on Dispatchers.IO and
 * switches back to Main before it writes any state. The done, doneToCloud and gaveUp flags pick
 * which closing message the page shows.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ChoicePanel
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.choiceDim
import com.solvevel.shared.design.choiceFg
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.haptic
import com.solvevel.shared.importer.PendingImport
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.RevokeResult
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.Secure
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.util.formatStamp
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-level functions for the account migration page. They hold the state accessors, the upload,
// submit and local-migration actions, and the follow-up steps that run after a remote check.

internal fun setError(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * A null scan clears the stored conflict set; giveUp relies on this when the user stops the
 * migration.
 */
private fun setScan(state: MutableState<AccountMigrate.Scan?>, scan: AccountMigrate.Scan?) {
    state.value = scan
}

/**
 * The page checks this flag before every other branch, so once done is set the finished message
 * replaces whatever step was on screen.
 */
private fun isDone(state: MutableState<Boolean>): Boolean = state.value

internal fun setDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDoneToCloud(state: MutableState<Boolean>): Boolean = state.value

internal fun setDoneToCloud(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isGaveUp(state: MutableState<Boolean>): Boolean = state.value

private fun setGaveUp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Every action entry point reads this flag first and returns at once while it is true, so a second
 * tap cannot start a second request.
 */
internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String>): String = state.value

private fun getNote(state: MutableState<String>): String = state.value

private fun isAskCloud(state: MutableState<Boolean>): Boolean = state.value

private fun setAskCloud(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMasterHint(state: MutableState<String>): String = state.value

private fun isShowDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getUrl(state: MutableState<String>): String = state.value

internal fun getUser(state: MutableState<String>): String = state.value

internal fun getPass(state: MutableState<String>): String = state.value

internal fun isAskOurs(state: MutableState<Boolean>): Boolean = state.value

internal fun setAskOurs(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getMaster(state: MutableState<String>): String = state.value

internal fun isSelecting(state: MutableState<Boolean>): Boolean = state.value

internal fun setSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value

internal fun setConfirming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOtherIdentity(state: MutableState<Boolean>): Boolean = state.value

internal fun setOtherIdentity(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAwaiting(state: MutableState<Boolean>): Boolean = state.value

internal fun setAwaiting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getAccountCode(state: MutableState<String>): String = state.value

internal fun getLocalPassword(state: MutableState<String>): String = state.value

private fun isScanPrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setScanPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCloudKeyPrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setCloudKeyPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getScan(state: MutableState<AccountMigrate.Scan?>): AccountMigrate.Scan? = state.value

/**
 * The map is keyed by conflict key; a later pick for the same key replaces the earlier one.
 */
private fun getChosen(state: MutableState<Map<String, AccountMigrate.Pick>>): Map<String, AccountMigrate.Pick> = state.value

private fun isShowMigratePrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setShowMigratePrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Stays false until the flow reaches a final upload or the user gives up.
 */
internal fun isSettled(state: MutableState<Boolean>): Boolean = state.value

internal fun setSettled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Pushes the local data to the cloud account; ignored while another action is running.
internal fun upload(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    master: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    chosen: Map<String, AccountMigrate.Pick> = emptyMap(),
) {
    // The guard runs before busy is set. Callers that chain into upload after their own request
    // must clear busy first, or this line drops the upload without any message.
    if (isBusy(busy)) return
    setBusy(busy, true)
    // Clears the last error so a message from an earlier attempt does not stay on screen during
    // the retry.
    setError(err, "")
    AppState.ioScope.launch(Dispatchers.IO) {
        // An empty chosen map is passed when there were no conflicts to pick. The page passes the
        // user's picks only from the conflict pager.
        val result = AccountMigrate.toCloud(getUrl(url), getUser(user), getPass(pass), getMaster(master), chosen)
        // All state writes happen on Main, because these MutableState holders back the
        // composition.
        withContext(Dispatchers.Main) {
            setBusy(busy, false)
            // A failed result turns its message into the page error. For example, ok = false with
            // message "x" shows "x", and the three completion flags stay false.
            val error = result.message.takeIf { !result.ok }
            if (error != null) {
                setError(err, error)
            } else {
                // settled is set together with done, so the end of the wizard is recorded in both
                // flags at the same moment.
                setSettled(settled, true)
                setDone(done, true)
                setDoneToCloud(doneToCloud, true)
            }
        }
    }
}

internal fun afterRemoteCheck(
    awaiting: MutableState<Boolean>,
    err: MutableState<String>,
    otherIdentity: MutableState<Boolean>,
    scanState: MutableState<AccountMigrate.Scan?>,
    cloudKeyPrompt: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    master: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    scanPrompt: MutableState<Boolean>,
    check: AccountMigrate.RemoteCheck,
    scan: AccountMigrate.Scan?,
) {
    // Clears the waiting flag before any branch, so the flag never stays set after the check
    // returns, whichever way it ends.
    setAwaiting(awaiting, false)
    // A different identity means two separate sets of vault keys. The flow stops here with an
    // error and the other-identity flag, and it does not store the scan.
    if (!check.sameUser) {
        setError(err, "这个号位上的是另一个身份（两套库密钥），不能直接合并。换一个账户代码，或者不上云。")
        setOtherIdentity(otherIdentity, true)
        return
    }
    // The scan is stored before the key prompt returns, because continueAfterCloudKey reads it
    // back from scanState after the user confirms.
    setScan(scanState, scan)
    // The cloud account's key has to be opened with the master password first.
    if (check.takesCloudKey) {
        setCloudKeyPrompt(cloudKeyPrompt, true)
        return
    }
    // Pending local entries are confirmed one by one before uploading.
    if (scan != null && !scan.isEmpty()) {
        setScanPrompt(scanPrompt, true)
        return
    }
    // Reached only when the identities match, no cloud key takeover is needed and there are no
    // conflicts.
    upload(busy, err, url, user, pass, master, settled, done, doneToCloud)
}

internal fun giveUp(
    settled: MutableState<Boolean>,
    scanState: MutableState<AccountMigrate.Scan?>,
    gaveUp: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
) {
    // Tells AccountMigrate to drop its wizard work before the page marks itself settled.
    AccountMigrate.abort()
    setSettled(settled, true)
    setScan(scanState, null)
    // With gaveUp true and doneToCloud false, the finished screen shows the "not moved to the
    // cloud" message.
    setGaveUp(gaveUp, true)
    setDone(done, true)
    setDoneToCloud(doneToCloud, false)
}

internal fun submitMigration(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    master: MutableState<String>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    askOurs: MutableState<Boolean>,
) {
    // The local master password is checked synchronously, before busy is set. A wrong password
    // therefore fails at once and starts no network work.
    if (isBusy(busy)) return
    setError(err, "")
    // A non-null return is an error message to show; null means the password was accepted.
    val verified = AccountMigrate.verifyLocalMaster(getMaster(master))
    if (verified != null) {
        setError(err, verified)
        return
    }
    setBusy(busy, true)
    AppState.ioScope.launch(Dispatchers.IO) {
        val preflight = AccountMigrate.prepare(getUrl(url), getUser(user), getPass(pass))
        withContext(Dispatchers.Main) {
            // busy is cleared here, before the possible upload call further down, because upload
            // returns at once while busy is still true.
            setBusy(busy, false)
            // ERROR and FOREIGN both stop the flow with the preflight message, and no dialog
            // opens.
            val error = preflight.message.takeIf { preflight.slot == AccountMigrate.Slot.ERROR || preflight.slot == AccountMigrate.Slot.FOREIGN }
            if (error != null) {
                setError(err, error)
                return@withContext
            }
            // Any other non-empty slot opens the "is this your account" dialog; the user's answer
            // decides between remote verification and a code change.
            if (preflight.slot != AccountMigrate.Slot.EMPTY) {
                setAskOurs(askOurs, true)
                return@withContext
            }
            // Only an EMPTY slot uploads directly, with no picks.
            upload(busy, err, url, user, pass, master, settled, done, doneToCloud)
        }
    }
}

internal fun migrateToLocal(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    note: MutableState<String>,
    pwd: String,
) {
    // pwd is taken as a plain string, so the caller passes the master value as it was when the
    // button was pressed.
    if (isBusy(busy)) return
    setBusy(busy, true)
    setError(err, "")
    AppState.ioScope.launch(Dispatchers.IO) {
        // On success the result message is kept as the note, and the finished screen shows it. If
        // the note is blank, the screen falls back to a default text.
        val result = AccountMigrate.toLocal(pwd)
        withContext(Dispatchers.Main) {
            setBusy(busy, false)
            val error = result.message.takeIf { !result.ok }
            if (error != null) {
                setError(err, error)
            } else {
                setDone(done, true)
                // doneToCloud stays false and gaveUp is not set, so the finished screen takes its
                // last branch, the note text.
                setDoneToCloud(doneToCloud, false)
                note.value = result.message
            }
        }
    }
}

// Runs once the cloud key prompt is confirmed: confirm pending entries first, otherwise upload.
internal fun continueAfterCloudKey(
    cloudKeyPrompt: MutableState<Boolean>,
    scanState: MutableState<AccountMigrate.Scan?>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    master: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    scanPrompt: MutableState<Boolean>,
) {
    // The prompt is closed first, so the key dialog goes away before the next step opens its own
    // dialog or starts the upload.
    setCloudKeyPrompt(cloudKeyPrompt, false)
    // Reads the scan that afterRemoteCheck stored before it opened this prompt.
    val scan = getScan(scanState)
    if (scan != null && !scan.isEmpty()) {
        setScanPrompt(scanPrompt, true)
    } else {
        upload(busy, err, url, user, pass, master, settled, done, doneToCloud)
    }
}

@Composable
internal fun EntrySide(
    root: String,
    item: VaultItem,
    platform: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The main and dim colours follow the selected state, so all text in the panel changes colour
    // with the selection.
    val main = choiceFg(selected)
    val dim = choiceDim(selected)
    ChoicePanel(selected = selected, onClick = onClick, modifier = modifier) {
        Text(
            root,
            fontSize = 10.sp,
            color = dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The kind label counts an item as a token when either isToken() or tokenHost is true. The
        // detail rows further down switch only on whether totp is present.
        Text(
            if (item.isToken() || item.tokenHost) "动态令牌" else "密码库",
            fontSize = 10.sp,
            color = dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // A blank platform name shows a "platform deleted" placeholder instead of an empty line.
        Text(
            platform.ifBlank { "（平台已删）" },
            fontSize = 11.sp,
            color = dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank title shows an "unnamed" placeholder.
        Text(
            item.title.ifBlank { "（未命名）" },
            fontSize = 13.sp,
            color = main,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(3.dp))
        val totp = item.totp
        // A TOTP item lists its account, secret, algorithm, digits and period. Any other item
        // lists its username, password and note. The secret, password and note may wrap to two
        // lines before they are cut off.
        if (totp != null) {
            InfoLine("账号", item.username, main, dim)
            InfoLine("密钥", totp.secret, main, dim, maxLines = 2)
            InfoLine("算法", totp.algorithm.name, main, dim)
            InfoLine("位数", totp.digits.toString(), main, dim)
            // The period is shown as the number followed by a seconds unit, for example 30 becomes
            // "30 秒".
            InfoLine("周期", "${totp.period} 秒", main, dim)
        } else {
            InfoLine("用户名", item.username, main, dim)
            InfoLine("密码", item.password, main, dim, maxLines = 2)
            InfoLine("备注", item.note, main, dim, maxLines = 2)
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String, valueColor: Color, labelColor: Color, maxLines: Int = 1) {
    // The label gets a fixed 34 dp column and the value takes the rest of the width through
    // weight(1f), so values line up across rows.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.width(34.dp),
            fontSize = 10.sp,
            color = labelColor,
        )
        Text(
            value.ifBlank { "—" },
            modifier = Modifier.weight(1f),
            fontSize = 11.sp,
            color = valueColor,
            lineHeight = 15.sp,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 设置索引行：标题 + 右侧说明 + 箭头；[last] 为 false 时行下画分隔线。 */
@Composable
fun PmRow(label: String, meta: String? = null, onClick: () -> Unit, last: Boolean = false) {
    // The horizontal padding sits outside the divider, so the divider is inset to the same width
    // as the row text.
    Column(Modifier.padding(horizontal = 16.dp)) {
        // A null meta is passed as an empty string, because EntryRow takes a non-null value.
        EntryRow(label, meta ?: "", onClick = onClick)
        if (!last) ThinDivider()
    }
}

@Composable
fun SettingsIndexPage() {
    // Rows that are always shown surround an account block whose rows depend on the account state.
    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        PmRow("外观设置", onClick = { Nav.push("appearance") })
        PmRow("安全设置", onClick = { Nav.push("security") })
        run {
            val account = AppState.account
            // The account rows appear only when there is no account or the active slot is S1.
            if (account == null || account.activeSlot == SlotKind.S1) {
                // The sandbox set is used when the trial has run out and the account is either not
                // a sandbox or a sandbox with days left. For example, trialDaysLeft() = -1 with a
                // null account takes this branch, because a null isSandbox is not true. Any other
                // case takes the second set, which also offers the migrate page.
                if (AppState.trialDaysLeft() < 0 &&
                    (account?.isSandbox != true || account.sandboxDaysLeft >= 0)) {
                    PmRow("沙盒账户管理", onClick = { Nav.push("account") })
                    PmRow("设备管理", onClick = { Nav.push("accountusers") })
                    PmRow("检查会员更新", onClick = { AppState.toast("已检查更新") }, last = true)
                } else {
                    PmRow("账户管理", onClick = { Nav.push("account") })
                    PmRow("设备管理", onClick = { Nav.push("accountusers") })
                    PmRow("检查会员更新", onClick = { AppState.toast("已检查更新") })
                    PmRow(
                        "解绑/迁移设备",
                        meta = "需输入包密码",
                        onClick = { Nav.push("migrate") },
                        last = true,
                    )
                }
            }
        }
        PmRow("回收站", onClick = { Nav.push("trash") })
        PmRow(
            "导入冲突",
            meta = AppState.importConflictFilesCount().toString(),
            onClick = { Nav.push("importconflicts") },
        )
        PmRow("WebDAV", onClick = { Nav.push("webdav") })
        PmRow(
            "多账户管理",
            meta = (AppState.account?.S2?.devices?.size ?: 0).toString(),
            onClick = { Nav.push("multiaccount") },
            last = true,
        )
    }
}

/**
 * Maps the route keys passed to Nav.push to page titles. Any key not listed gets an empty title.
 */
fun pageTitleOf(page: String): String = when (page) {
    "settings" -> "设置"
    "appearance" -> "外观设置"
    "security" -> "安全设置"
    "haptic" -> "震动反馈"
    "history" -> "历史密码"
    "trash" -> "回收站"
    "importconflicts" -> "导入冲突"
    "importexport" -> "导入与导出"
    "migrate" -> "迁移账户"
    "syncset" -> "同步"
    "webdav" -> "WebDAV"
    "account" -> "账户管理"
    "accountusers" -> "设备管理"
    "multiaccount" -> "多账户管理"
    "about" -> "关于"
    // Title of the trashed entry being viewed; falls back to the trash title when none is selected
    "trashp" -> Nav.trashId?.let { trashId ->
        AppState.vault.items.firstOrNull { it.id == trashId }?.title?.ifBlank { "—" } ?: "—"
    } ?: "回收站"
    else -> ""
}

internal fun exportFileName(fmt: String): String {
    // Spaces in the stamp become hyphens and colons are removed, so a time such as "12:30" becomes
    // "1230", which keeps the file name free of those characters.
    val stamp = formatStamp(nowMillis()).replace(" ", "-").replace(":", "")
    return "密码管家-$stamp.$fmt"
}

// Clears the target on success, otherwise shows a retry hint.
internal fun kickDevice(
    deviceId: String,
    kickTarget: MutableState<String?>,
    error: MutableState<String>,
) {
    // Only OK clears the target. Every other result keeps it and sets the same retry message.
    when (AppState.revokeDevice(deviceId)) {
        RevokeResult.OK -> kickTarget.value = null
        RevokeResult.FAILED -> error.value = "操作失败，请重试"
        else -> error.value = "操作失败，请重试"
    }
}

// Host of the URL, without IPv6 brackets and port, checked against loopback names.
private fun isLoopbackWebdav(url: String): Boolean {
    // The host part is the text between "://" and the next slash. A URL with no "://" gives an
    // empty host, and the check returns false.
    val hostPart = url.substringAfter("://", "").substringBefore('/')
    val host =
        if (hostPart.startsWith("[")) hostPart.substringAfter('[').substringBefore(']')
        else hostPart.substringBefore(':')
    val h = host.lowercase()
    return h == "localhost" || h == "::1" || h.startsWith("127.")
}

@Composable
fun DavFields(url: String, onUrl: (String) -> Unit) {
    // The user name is kept in local state, seeded once from the settings. The URL is held by the
    // caller and comes in through url and onUrl.
    var user by remember { mutableStateOf(SettingsStore.current.webdavUser) }

    FieldLabel("地址")
    // Each keystroke goes to the caller and is saved to the settings at once, so there is no
    // separate save step.
    PmField(
        value = url,
        onValueChange = {
            onUrl(it)
            SettingsStore.update { settings -> settings.webdavUrl = it }
        },
        placeholder = "例如 https://dav.jianguoyun.com/dav/",
        kind = FieldKind.RAW,
    )
    // The warning is computed from the current url on every recomposition, so it shows and hides
    // as the user types.
    if (isLoopbackWebdav(url)) {
        Text(
            "127.0.0.1 只有这台设备自己能访问：另一端要填本机在局域网里的地址（电脑的可在系统网络设置里看到）",
            color = AppC.orange,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }

    FieldLabel("账号")
    PmField(
        value = user,
        onValueChange = {
            user = it
            SettingsStore.update { settings -> settings.webdavUser = it }
        },
        kind = FieldKind.RAW,
    )

    FieldLabel("密码")
    // Finishing the password field starts a sync with the new credentials.
    WebdavPassField(onDone = { SyncManager.syncNow(true) })
}

@Composable
fun WebdavPassField(onDone: (() -> Unit)? = null) {
    // The password is read from secure storage once, when the composable first enters the
    // composition; a missing value becomes an empty string.
    var pass by remember { mutableStateOf(secureGet(Secure.KEY_WEBDAV_PASS).orEmpty()) }
    // The state object itself is kept, as well as the delegate below, so that the icon composable
    // can read the same visibility state the button toggles.
    val showPass = remember { mutableStateOf(false) }
    var show by showPass
    PmField(
        value = pass,
        onValueChange = {
            pass = it
            securePut(Secure.KEY_WEBDAV_PASS, it)
        },
        kind = FieldKind.SECRET,
        visible = show,
        onDone = onDone,
        trailing = {
            TextButton(
                onClick = {
                    haptic(HapticKind.TAP)
                    show = !show
                },
                modifier = Modifier.size(30.dp),
                contentPadding = PaddingValues(0.dp),
            ) { WebdavPassVisibilityIcon(showPass) }
        },
    )
}

// State readers and writers used by the trash platform page.

private fun trashPageFirstText(state: MutableState<String>): String {
	return state.value
}

private fun trashPageSecondText(state: MutableState<String>): String {
	return state.value
}

private fun trashPageFirstFlag(state: MutableState<Boolean>): Boolean {
	return state.value
}

private fun setTrashPageFirstFlag(state:
	MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun trashPageSecondFlag(state: MutableState<Boolean>): Boolean {
	return state.value
}

private fun setTrashPageSecondFlag(state:
	MutableState<Boolean>, value: Boolean) {
	state.value = value
}

// Draws a label and a faint value in one row; the row is clickable when onClick is given.
@Composable
internal fun InfoRow(
	label: String,
	value: String,
	onClick: (() -> Unit)? = null,
) {
	// The row has a fixed 52 dp height, and it takes click handling only when onClick is non-null.
	// Without onClick it is display-only.
	Row(
		modifier =
			Modifier
				.fillMaxWidth()
				.height(52.dp)
				.then(if (onClick != null) Modifier.clickableNoRipple(onClick = { onClick() }) else Modifier),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			text = label,
			modifier = Modifier.weight(1f),
			color = AppC.textPrimary,
			fontSize = 15.sp,
		)
		// The value has no weight, so it takes only its own width and the label fills the rest.
		Text(text = value, color = AppC.textFaint, fontSize = 13.sp)
	}
}

/**
 * 迁移账户（自带滚动）。本地账户：填账户密码和网盘，[submitMigration] 预检号位；号位有人时问是不是自己的
 * （是 → 验云端账户密码，[remoteCheckFlow]；否 → 换账户代码，[changeCodeFlow]），云端密钥要接管时先确认，
 * 有冲突时逐条选（[ConflictPager]），最后 [upload]。网盘账户：验账户密码后 [migrateToLocal]。
 * 没落定就离开页面时，[AccountMigrateDisposable] 清掉向导。
 */
@Composable
fun AccountMigratePage() {
    // Whether the account is local is read once per page visit, and it does not change while the
    // page is open.
    val local = remember { isLocalAccount() }
    val master = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val showMaster = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val url = remember { mutableStateOf(SettingsStore.current.webdavUrl) }
    val user = remember { mutableStateOf(SettingsStore.current.webdavUser) }
    val pass = remember { mutableStateOf("") }
    val settled = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val doneToCloud = remember { mutableStateOf(false) }
    val gaveUp = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val askOurs = remember { mutableStateOf(false) }
    val showPass = remember { mutableStateOf(false) }
    val askChangeCode = remember { mutableStateOf(false) }
    val remoteErr = remember { mutableStateOf("") }
    val remotePass = remember { mutableStateOf("") }
    val showRemotePass = remember { mutableStateOf(false) }
    val askRemotePass = remember { mutableStateOf(false) }
    val scan = remember { mutableStateOf<AccountMigrate.Scan?>(null) }
    val cloudKeyPrompt = remember { mutableStateOf(false) }
    val scanPrompt = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    // Picks start empty. The scan prompt's confirm resets them through resetPicks before the pager
    // opens.
    val chosen = remember { mutableStateOf<Map<String, AccountMigrate.Pick>>(emptyMap()) }
    // The form object is remembered once and holds the same state holders as the page, so edits
    // made in the form are seen by submitMigration.
    val form = remember { AccountMigrateColumnContent(master, err, showMaster, busy, url, user, pass, settled, done, doneToCloud, askOurs, showPass, ::submitMigration) }
    // The effect is keyed on Unit, so it is set up once, and its disposal runs when the page
    // leaves the composition.
    DisposableEffect(Unit) { AccountMigrateDisposable(settled, busy) }
    // Every "not to the cloud" choice in the dialogs below goes through this helper, so they all
    // end in the same gave-up state.
    fun quit() = giveUp(settled, scan, gaveUp, done, doneToCloud)

    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(contentTopSpace(0.dp)))
            // The scan is read once per composition and shared by the branch checks below.
            val sc = getScan(scan)
            when {
                // The checks run in order: finished first, then the conflict pager, then the local
                // form, then the form for moving back to local.
                isDone(done) -> PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    Text(
                        when {
                            // doneToCloud is checked before gaveUp. giveUp sets it to false, so a
                            // gave-up run shows the gave-up message.
                            isDoneToCloud(doneToCloud) -> "已迁到 WebDAV 网盘，之后会自动同步。"
                            isGaveUp(gaveUp) -> "没有上云，账户还是本地账户。"
                            else -> getNote(note).ifBlank { "已退回本地账户。" }
                        },
                        color = AppC.textPrimary, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(16.dp),
                    )
                }
                // The pager needs both the selecting flag and a non-null scan. If the scan is
                // cleared while selecting, the page falls back to the form.
                isSelecting(selecting) && sc != null -> {
                    // Each pick adds or replaces one key, and the whole map is swapped so that the
                    // state change triggers recomposition.
                    ConflictPager(sc, getChosen(chosen)) { key, pick -> chosen.value = getChosen(chosen) + (key to pick) }
                    BigButton(if (isBusy(busy)) "正在上传…" else "按所选上传", Modifier.fillMaxWidth(), true) {
                        // This is the only upload call that passes the user's picks.
                        upload(busy, err, url, user, pass, master, settled, done, doneToCloud, getChosen(chosen))
                    }
                    TextButton(onClick = { quit() }) { Text("不上云了", color = AppC.textMuted, fontSize = 13.sp) }
                }
                local -> {
                    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) { with(form) { Content() } }
                    Spacer(Modifier.height(14.dp))
                    BigButton(if (isBusy(busy)) "正在连接…" else "迁至 WebDAV 网盘", Modifier.fillMaxWidth(), true) {
                        submitMigration(busy, err, master, url, user, pass, settled, done, doneToCloud, askOurs)
                    }
                }
                else -> {
                    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                        Column(Modifier.padding(16.dp)) {
                            Text("本机会从网盘上的设备名单里摘掉，换一把本机库密钥，并清掉网盘配置；网盘上的数据不动。",
                                color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
                            FieldLabel("账户密码")
                            SecretField(getMaster(master), { master.value = it; setError(err, "") },
                                visible = showMaster.value, onToggleVisible = { showMaster.value = !showMaster.value })
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    BigButton(if (isBusy(busy)) "正在迁移…" else "迁至本地", Modifier.fillMaxWidth(), true) {
                        // The master value is read when the button is clicked, and migrateToLocal
                        // checks busy itself.
                        migrateToLocal(busy, err, done, doneToCloud, note, getMaster(master))
                    }
                }
            }
            // The shared error line sits below every branch, so any step's error appears in the
            // same place.
            if (getError(err).isNotEmpty()) {
                Text(getError(err), color = AppC.danger, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(start = 4.dp, top = 10.dp))
            }
            Spacer(Modifier.height(28.dp + glassNavBarSpace()))
        }
        // The scrollbar uses the same top and bottom spacing as the scrolling column, so its track
        // matches the content area.
        VerticalScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = contentTopSpace(0.dp), end = 2.dp, bottom = 28.dp + glassNavBarSpace()))
    }

    // 号位上已有账户：是不是自己的？
    if (isAskOurs(askOurs)) PmDialog("号位已被占用", { setAskOurs(askOurs, false) }, showButtons = false) {
        // The dialog content receives the flags that open the remote-verify dialog or the
        // change-code dialog, depending on the answer.
        AccountMigrateConflictContent(askOurs, askChangeCode, remoteErr, remotePass, askRemotePass)
    }
    // 是自己的：用那个云端账户的账户密码验一次
    if (askRemotePass.value) PmDialog("验证云端账户", { askRemotePass.value = false },
        if (isBusy(busy)) "正在验证…" else "验证", onConfirm = {
            if (!isBusy(busy)) {
                // busy is set and the remote error is cleared on Main before the IO work starts,
                // so a second tap is ignored.
                setBusy(busy, true); setError(remoteErr, "")
                AppState.ioScope.launch(Dispatchers.IO) {
                    remoteCheckFlow(remotePass, busy, remoteErr, askRemotePass, err, askChangeCode, scan, cloudKeyPrompt,
                        url, user, pass, master, settled, done, doneToCloud, scanPrompt)
                }
            }
        }) {
        // The form gets the same holders as the confirm action, so pressing done in the field can
        // start the same check.
        AccountMigrateForm(remotePass, remoteErr, showRemotePass, busy, askRemotePass, err, askChangeCode, scan, cloudKeyPrompt,
            url, user, pass, master, settled, done, doneToCloud, scanPrompt)
    }
    // 不是自己的（或身份不同）：换一个账户代码
    if (askChangeCode.value) PmDialog("换一个账户代码", { askChangeCode.value = false; quit() }, "换代码", dismissText = "不上云了",
        onConfirm = {
            askChangeCode.value = false; setBusy(busy, true); setError(err, "")
            AppState.ioScope.launch(Dispatchers.IO) {
                // The change-code dialog's own flag is cleared before this work starts, and its
                // dismiss action gives up the migration.
                changeCodeFlow(busy, settled, err, url, user, pass, master, done, doneToCloud, askOurs)
            }
        }) {
        // Explains the code change shown to the user: a new random account code, with the account
        // directory and local records moved to it before the upload is retried.
        Text("本机账户会换一个新的随机账户代码（账户目录和本机记录一起搬过去），再用新代码上网盘。",
            color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
    }
    // 云端账户的库密钥与本机不同：接管云端密钥
    if (isCloudKeyPrompt(cloudKeyPrompt)) PmDialog("改用云端的库密钥", { setCloudKeyPrompt(cloudKeyPrompt, false); quit() }, "继续",
        dismissText = "不上云了", onConfirm = {
            continueAfterCloudKey(cloudKeyPrompt, scan, busy, err, url, user, pass, master, settled, done, doneToCloud, scanPrompt)
        }) {
        // Explains that continuing switches the local vault to the cloud vault key and then merges
        // with the cloud data.
        Text("云端这个账户用的是另一把库密钥。继续的话，本机的库改用云端的密钥，再和云端合并。",
            color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
    }
    // 本机与云端有冲突：逐条选
    if (isScanPrompt(scanPrompt)) PmDialog("有 ${getScan(scan)?.total ?: 0} 处冲突", { setScanPrompt(scanPrompt, false); quit() }, "逐条确认",
        dismissText = "不上云了", onConfirm = {
            resetPicks(getScan(scan), scanPrompt, chosen); setSelecting(selecting, true)
        }) {
        // The title shows the scan total, or 0 when no scan is stored. Confirming resets the picks
        // and opens the pager, while dismissing gives up the migration.
        Text("本机和云端有对不上的平台或账号，上传前先逐条选定用哪一边。",
            color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/** 待处理的导入冲突条数。 */
fun AppState.importConflictFilesCount(): Int = PendingImport.plan?.conflicts?.size ?: 0
