/*
 * Joins this device to an account stored on a WebDAV drive. It lists the account folders, points
 * the accountFolder setting at one of them, and reads or writes user.pmu through the first
 * configured ItemBox. cloudBox reads whatever accountFolder currently holds, so several methods
 * switch that setting before a read and restore it afterwards. join is the main path: it saves the
 * prior folder and code, lets locateIdentity try folders until the password opens a matching
 * identity, hands that identity to AppState, then pushes the local file and syncs. Each join
 * installs a fresh token, so cancelJoin or a newer join can stop an older one partway.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.ParsedUserFile
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.diagnoseUserOpen
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.storage.userFilePath

/**
 * WebDAV 接入：列出网盘上的账户、选定账户目录，再用账户密码取回并解开云端身份。
 * 出错时抛出或返回用户能读懂的中文提示。
 */
object WebdavJoin {

    private class JoinToken {
        @Volatile
        var cancelled: Boolean = false
    }

    /**
     * Holds only the most recent join's token; replacing it makes every earlier join treat itself
     * as stopped.
     */
    @Volatile
    private var activeToken: JoinToken = JoinToken()

    fun cancelJoin() {
        // Affects only the join now running; a join started later gets a new token, so an earlier
        // cancel does not reach it.
        activeToken.cancelled = true
    }

    /**
     * Compares by reference, so a superseded join stops even if its own flag was never set.
     */
    private fun stopRequested(token: JoinToken): Boolean = token.cancelled || token !== activeToken

    /** 保存凭据与同步开关，仅写字段、不连网。 */
    fun saveCredentials(url: String, user: String, pass: String) {
        SettingsStore.update {
            it.webdavUrl = url.trim()
            it.webdavUser = user.trim()
            it.syncEnabled = true
            it.webdavAutoSync = true
        }
        // An empty password leaves any stored password unchanged rather than clearing it.
        if (pass.isNotEmpty()) securePut("webdav_pass", pass)
    }

    /**
     * 取该网盘下全部账户 (displayName, accountFolder)。
     * http 被拦或 WebDAV 没配齐时抛出带提示的异常。
     */
    fun scanAccounts(): List<Pair<String, String>> {
        // Checked before listing, so no request is sent over plain http.
        if (webdavInsecureBlocked())
            throw Exception("地址是 http:// 而没开「允许明文连接」")
        // A null list means the WebDAV settings are incomplete, which is a different case from an
        // empty account list.
        return webdavListAccounts()
            ?: throw Exception("WebDAV 还没配齐：地址、账号、网盘密码三样都要填")
    }

    /** 选中一个账户→把接入目标锁定到它的目录。 */
    fun selectAccount(folder: String) {
        SettingsStore.update {
            it.accountFolder = folder
            // An empty folder clears the target but keeps the previous account name.
            it.accountName = if (folder.isEmpty()) it.accountName else folder
        }
    }

    /** 按名称对应的目录判断账户是否已存在（忽略大小写）。 */
    fun accountExists(name: String, existing: List<Pair<String, String>>): Boolean {
        val wanted = accountFolderOf(name)
        // An empty folder name never matches, and neither do scanned entries whose folder is
        // empty.
        if (wanted.isEmpty()) return false
        return existing.any { it.second.isNotEmpty() && it.second.equals(wanted, ignoreCase = true) }
    }

    /** 探测当前账户目录下的 user.pmu（只读不写）。 */
    fun probe(): Probe {
        // Having no configured box is reported the same way as a failed read.
        val box = cloudBox() ?: return Probe.ERROR
        val blob = try {
            box.get(IDENTITY_FILE)
        } catch (e: Exception) {
            return Probe.ERROR
        }
        if (blob.isNullOrBlank()) return Probe.EMPTY
        // A thrown parse error and a null parse result both count as UNREADABLE.
        val parsed = runCatching { parseUserFile(blob) }.getOrNull()
            ?: return Probe.UNREADABLE
        val entries = parsed.entries
        if (entries.isEmpty()) return Probe.NO_PASSWORD_SLOT
        // Only a type 0 entry counts as an identity, so a file whose entries are all of other
        // types reports NO_PASSWORD_SLOT.
        return if (entries.any { it.type == 0 }) Probe.HAS_IDENTITY
               else Probe.NO_PASSWORD_SLOT
    }

    /** 诊断：该账户目录下的 user.pmu 能解析但不含类型 2 的槽时返回 true。
     *  临时切 accountFolder 去读，结束后切回原值。读不到 / 解析不了 → false。 */
    fun accountNeedsRecovery(folder: String): Boolean {
        if (folder.isBlank()) return false
        val saved = SettingsStore.current.accountFolder
        // cloudBox reads the folder from settings, so the switch has to happen before the box is
        // fetched.
        SettingsStore.update { it.accountFolder = folder }
        try {
            val box = cloudBox() ?: return false
            val blob = runCatching { box.get(IDENTITY_FILE) }.getOrNull() ?: return false
            val parsed = runCatching { parseUserFile(blob) }.getOrNull() ?: return false
            // For example, entries of types [0, 1] give true and [0, 2] give false.
            return parsed.entries.none { it.type == 2 }
        } finally {
            // The finally block restores the folder on every early return false as well.
            SettingsStore.update { it.accountFolder = saved }
        }
    }

    /**
     * 取回云端身份并用账户密码解开，完成“接入”。
     * 返回 null=成功，否则=人话错误。
     */
    fun join(
        master: String,
        accountCode: String = "",
        onAdopted: (() -> Unit)? = null,
        stayLocked: Boolean = false,
        expectLocalCode: String? = null,
    ): String? {
        // Runs before any setting is read or changed.
        if (master.isEmpty()) return "请输入账户密码"
        // 接入失败时要恢复的账户目录 / 代码
        val prevFolder = SettingsStore.current.accountFolder
        val prevCode = SettingsStore.current.accountCode
        val pinnedCode = pinnedCode()
        // reauth passes the pinned code here, so a folder switch made since then aborts the join
        // before anything is written.
        if (expectLocalCode != null && pinnedCode != expectLocalCode) {
            return "账户目录已切换，已中止接入（没有改动任何数据）"
        }
        val token = JoinToken()
        // Installing the token here supersedes any join that is still running.
        activeToken = token
        // Nothing has changed yet, so this returns directly without joinAbort.
        if (webdavInsecureBlocked()) {
            return "地址是 http://：先打开「允许明文连接」，否则程序不会发出任何数据"
        }
        // The pepper comes from the live session, or else from the cache, and may be null.
        val pepper: ByteArray? = AppState.userSession?.pepper
            ?: AppState.cachedPepper()
        // locateIdentity rewrites accountFolder for each folder it tries, so every failure goes
        // through joinAbort to restore the old values.
        val located = try { locateIdentity(accountCode, master, pepper) }
            catch (e: IdentityAccessError) { return joinAbort(prevFolder, prevCode, e.message ?: "网盘读取失败") }
        if (located == null) {
            return joinAbort(prevFolder, prevCode,
                if (accountCode.isBlank())
                    "这个网盘目录里还没有账户，请先在其中一台设备上创建账户"
                else
                    "账户代码或账户密码不对（也可能是网盘上还没有这个账户）")
        }
        // Cancellation is checked after the network search and before any settings or AppState
        // change.
        if (stopRequested(token)) return joinAbort(prevFolder, prevCode, "已取消")
        val (adoptedFolder, parsed, session) = located
        // 命中目标账户 → 切到它的目录；账户代码为空时补上身份里的代码
        SettingsStore.update {
            it.accountFolder = adoptedFolder
            if (it.accountCode.isBlank()) it.accountCode = session.profile.accountCode
        }
        // adopt 之前记下是否已被取消
        val cancelledBeforeApply = stopRequested(token)
        // A non-null result is an error message; the folder and code roll back, but nothing here
        // undoes adoption itself.
        AppState.adoptCloudIdentity(parsed, session, master, pepper, stayLocked = stayLocked)?.let {
            return joinAbort(prevFolder, prevCode, it)
        }
        // 已取消：身份已装入，但不再执行后续步骤
        if (cancelledBeforeApply) return null
        onAdopted?.invoke()
        // 本机 user.pmu 能用本会话的 vk 打开时，把它推到网盘
        runCatching {
            val local = readText(userFilePath())
            if (local != null) {
                val lp = runCatching { parseUserFile(local) }.getOrNull()
                // The local file is uploaded only if this session's vk opens it, so a file for
                // another account is never pushed; any failure is ignored.
                if (lp != null && openProfile(lp, session.vk) != null)
                    cloudBox()?.put(IDENTITY_FILE, local)
            }
        }
        AppState.clearReauthGate()
        // A sync failure does not change the successful result.
        runCatching { SyncManager.syncNowBlocking(true) }
        return null
    }

    /** 接入中止并恢复 SettingsStore 中的账户目录/代码到 join 之前的值。 */
    private fun joinAbort(prevFolder: String, prevCode: String, msg: String): String {
        SettingsStore.update {
            it.accountFolder = prevFolder
            it.accountCode = prevCode
        }
        return msg
    }

    /** 当前已对齐的账户代码：数据目录的账户代码优先，设置只作兜底。 */
    private fun pinnedCode(): String = DataDir.accountCode
        ?: SettingsStore.current.accountCode

    /**
     * 重新认证本机已对齐的同一账户：输入的账户代码必须与它一致。
     */
    fun reauth(accountCode: String, master: String): String? {
        if (accountCode.isBlank()) return "请输入账户代码"
        val pinned = pinnedCode()
        if (pinned.isBlank()) return "账户目录未就位，请回到锁屏重新解锁"
        // The comparison trims the input and ignores case; join then receives the pinned code in
        // its stored form.
        if (!accountCode.trim().equals(pinned, ignoreCase = true)) {
            return "账户代码不对：再认证只能接回本机这个账户"
        }
        return join(master, pinned, expectLocalCode = pinned)
    }

    /**
     * 依次试各账户目录（先试输入的代码对应的目录），返回第一个能用账户密码打开、
     * 且账户代码相符的身份；都不行时按收集到的问题抛出或返回 null。
     */
    private fun locateIdentity(
        accountCode: String,
        master: String,
        pepper: ByteArray?,
    ): Triple<String, ParsedUserFile, UserSession>? {
        val normalized = accountCode.trim()
        // The typed code comes first, then the scanned folders. For example, typing "AB12" with
        // scanned folders ab12 and CD34 gives [AB12, ab12, CD34], because the duplicate check is
        // case-sensitive.
        val folders = buildList {
            if (normalized.isNotEmpty()) add(normalized)
            // If the scan fails, only the typed folder is tried.
            runCatching { scanAccounts() }.getOrNull()?.forEach { (_, f) -> if (f != normalized) add(f) }
        }
        var parsedAny = false
        var codeMismatch = false
        var preferredProblem: String? = null
        var firstReadProblem: String? = null
        var openProblem: String? = null
        for (folder in folders) {
            SettingsStore.update { it.accountFolder = folder }
            // A missing box is fatal rather than skipped, since every folder is read through the
            // same box.
            val box = cloudBox() ?: throw IdentityAccessError(
                "网盘还没连上：地址 / 账号 / 网盘密码缺一样，或 http 地址没开「允许明文连接」")
            // Only the first read error is kept; the loop moves on to the next folder.
            val blob = try { box.get(IDENTITY_FILE) } catch (error: Throwable) {
                if (firstReadProblem == null)
                    firstReadProblem = error.message ?: error::class.simpleName ?: "读取失败"
                continue
            }
            // A missing or blank file is skipped without being recorded.
            if (blob.isNullOrBlank()) continue
            val parsed = parseUserFile(blob)
            if (parsed == null) {
                // Parse and password problems are recorded only for the typed folder, and only the
                // first such problem is kept.
                if (folder == normalized && preferredProblem == null)
                    preferredProblem = "目录 ${folder} 下的 user.pmu 读到了（${blob.length} 字符）" +
                        "但解析不了：不是 PMU1 格式或已损坏"
                continue
            }
            parsedAny = true
            val session = try { openUserWithMaster(parsed, master, pepper) }
                catch (error: Throwable) {
                    if (openProblem == null)
                        openProblem = error.message ?: error::class.simpleName ?: "解密失败"
                    continue
                }
            if (session == null) {
                if (folder == normalized && preferredProblem == null)
                    preferredProblem = diagnoseUserOpen(parsed, master)
                continue
            }
            val sessionCode = session.profile.accountCode
            // If either code is empty, the first identity that opens is accepted; for example, an
            // empty input takes the first folder the password opens.
            if (normalized.isEmpty() || sessionCode.isEmpty() || sessionCode == normalized) {
                return Triple(folder, parsed, session)
            }
            // 能解开，但身份属于别的账户代码
            codeMismatch = true
        }
        // Error precedence is code mismatch, then the typed folder's own problem, then a read
        // error, then a decrypt error. A read error is reported only when no file parsed at all.
        if (parsedAny && codeMismatch) {
            throw IdentityAccessError("这个账户代码和密码都对，但网盘上那份身份属于别的账户代码，"
                + "请核对 8 位代码")
        }
        preferredProblem?.let {
            throw IdentityAccessError("网盘上 $normalized 的身份文件有问题：$it")
        }
        if (!parsedAny && firstReadProblem != null) {
            throw IdentityAccessError("网盘读取失败：$firstReadProblem")
        }
        if (openProblem != null) {
            throw IdentityAccessError("本机无法解开账户文件：$openProblem")
        }
        // Null tells join that no identity was found or the password was wrong.
        return null
    }

    private class IdentityAccessError(message: String) : Exception(message)

    /**
     * Returns null when no configured box exists; callers treat that as a failure.
     */
    private fun cloudBox(): ItemBox? =
        platformItemBoxes().firstOrNull { it.isConfigured }

    /** 本设备的 deviceId。 */
    fun myDeviceId(): String = DeviceIdentity.deviceId()

    /**
     * 把给定 user.pmu blob 直接推到网盘覆盖 user.pmu——不掺数据同步。
     * 只有 blob 能解析且能用 vk 打开时才推。
     */
    fun pushIdentityNow(blob: String, vk: ByteArray): Boolean {
        val parsed = runCatching { parseUserFile(blob) }.getOrNull() ?: return false
        if (openProfile(parsed, vk) == null) return false
        val box = cloudBox() ?: return false
        // A parse failure, a vk mismatch, a missing box or a thrown put all give false.
        return runCatching { box.put(IDENTITY_FILE, blob) }.getOrDefault(false)
    }

    /** 删除一台设备在网盘上的设备文件。 */
    fun deleteDeviceFile(deviceId: String) {
        // Deletion errors and a missing box are both ignored silently.
        cloudBox()?.let { box -> runCatching { box.del("$DIR_DEVICES/$deviceId.pm") } }
    }

    /**
     * Result of probe, which only reads the cloud file and never writes it.
     */
    enum class Probe {
        EMPTY,
        HAS_IDENTITY,
        NO_PASSWORD_SLOT,
        UNREADABLE,
        ERROR,
    }
}
