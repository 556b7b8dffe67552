/*
 * Runs a wizard that moves an account from local-only storage to a WebDAV folder, gives the
 * account a new random code, or turns a cloud account back into a local one. The object holds
 * shared state: stagedCreds and stagedFolder rebuild a temporary channel through restage, inFlight
 * lets the wizard continue after the account stops being local, pendingCloudTake carries the
 * remote identity opened by verifyRemoteMaster into toCloud, and lastScan, remoteIndex and
 * remoteCache hold scanConflicts results that applyChoices reuses. The expected call order is
 * prepare, verifyRemoteMaster, scanConflicts, then toCloud. abort and failRollback reset all of
 * this wizard state, and a successful toCloud resets it as well.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.ParsedUserFile
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.decryptItem
import com.solvevel.shared.crypto.itemIdHash
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.rewriteUserProfile
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.Settings
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.decodeItemJson
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.state.jsonCodec
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.accountDirFiles
import com.solvevel.shared.storage.accountDirOf
import com.solvevel.shared.storage.deleteDir
import com.solvevel.shared.storage.fileExists
import com.solvevel.shared.storage.joinPath
import com.solvevel.shared.storage.readBytes
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.storage.settingsFilePath
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.writeBytes
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isToken

/**
 * 本地账户与网盘账户之间的迁移向导：
 *  - 往网盘迁：[prepare] → [verifyRemoteMaster] → [scanConflicts] → [toCloud]；
 *  - 换账户代码：[changeCode]；
 *  - 退回本地账户：[toLocal]。
 */
object AccountMigrate {

    /**
     * Temporary channel built by restage from the staged credentials. It is null when no
     * credentials are staged, and box() then falls back to any configured channel.
     */
    private var staged: MigrationChannel? = null

    /** staged 的通道优先；没有就退回任一已配置的通道。 */
    private fun box(): ItemBox? = staged?.box ?: platformItemBoxes().firstOrNull { it.isConfigured }

    /** 向导活着 = 临时通道建起来了。 */
    fun wizardActive(): Boolean = staged != null

    // 向导用的网盘连接信息
    private var stagedCreds: Triple<String, String, String>? = null // url trimmed, user trimmed, pass
    /**
     * A blank value means no folder has been chosen yet. prepare and toCloud fill it from the
     * settings folder or the account code, and changeCode sets it to the new code.
     */
    private var stagedFolder = ""

    // 迁移流程进行中：已连网盘的账户也允许继续走向导
    private var inFlight = false

    // 账户目录里要随换代码一起搬走的文件
    private val DIR_FILES = accountDirFiles + listOf("purged.json")

    // 按 stagedCreds 和 stagedFolder 重建临时通道；没有 creds 就清掉。
    private fun restage() {
        // With no staged credentials the channel is dropped and the function returns early, so
        // box() switches to the configured channels.
        val (url, user, pass) = stagedCreds ?: run { staged = null; return }
        staged = migrationProbe(url, user, pass, stagedFolder)
    }

    /**
     * 验账户密码 = 能用它解开本机身份文件；本机还没附上身份时顺手附上。
     * 返回错误信息，成功为 null。
     */
    fun verifyLocalMaster(master: String): String? {
        // An empty password is rejected before any file is read. toLocal depends on this, because
        // its default empty master ends here with an error.
        if (master.isEmpty()) return "请输入账户密码"
        val text = readText(userFilePath())
            ?: return "读不到本机的账户身份文件，先重新解锁一次"
        // Parse exceptions become null, so a corrupt file gives a message instead of an exception.
        val parsed = runCatching { parseUserFile(text) }.getOrNull()
            ?: return "本机的账户身份文件读不出来"
        // Any failure to open the file with the cached pepper is reported as a wrong password. The
        // session is never kept unless no identity is attached yet.
        val session = runCatching { openUserWithMaster(parsed, master, AppState.cachedPepper()) }.getOrNull()
            ?: return "账户密码不对"
        // An identity that is already attached is left alone. Only a device that has none adopts
        // the session opened here.
        if (AppState.userSession == null) {
            AppState.adoptIdentity(session)
        }
        return null
    }

    /**
     * Classifies the remote folder as EMPTY, MINE, OTHER, FOREIGN or ERROR before anything is
     * uploaded. The input checks run before any wizard state is touched.
     */
    fun prepare(url: String, user: String, pass: String): Preflight {
        // inFlight lets a repeated prepare pass this check after the wizard has started.
        if (!isLocalAccount() && !inFlight) return Preflight(Slot.ERROR, "这个账户已经连在网盘上了")
        // The account code is trimmed first, so a code made only of spaces counts as missing.
        val code = SettingsStore.current.accountCode.trim()
        if (code.isEmpty()) return Preflight(Slot.ERROR, "本机还没有账户代码，先完成建档")
        if (url.isBlank() || user.isBlank() || pass.isEmpty()) return Preflight(Slot.ERROR, "网盘地址、账号、网盘密码三样都要填")
        // 明文地址需要显式允许
        if (url.trim().startsWith("http://", true) && !SettingsStore.current.allowInsecureWebdav)
            return Preflight(Slot.ERROR, "地址是 http://：先打开「允许明文连接」，否则程序不会发出任何数据")
        // From this point the wizard counts as started. The catch block below calls abort on any
        // exception, which undoes this.
        inFlight = true; stagedCreds = Triple(url.trim(), user.trim(), pass)
        // A folder staged earlier is kept when prepare is called again. Otherwise it comes from
        // the settings, or the code when the setting is blank; for example, a blank folder setting
        // and code "ab12" give folder "ab12".
        if (stagedFolder.isBlank()) stagedFolder = SettingsStore.current.accountFolder.ifBlank { code }
        restage()
        return try {
            // The result is discarded. An exception thrown here, such as a failed connection, is
            // handled by the catch block.
            staged?.listAccounts()
            // This early return skips the catch block, so the staged state survives it.
            val b = box() ?: return Preflight(Slot.ERROR, "WebDAV 还没配齐：地址、账号、网盘密码三样都要填")
            val text = b.get(IDENTITY_FILE)
            if (text.isNullOrBlank()) {
                // 没有账户身份：目录空则可用，有文件则是别的数据
                val files = runCatching { b.list(DIR_ITEMS) + b.list(DIR_TRASH) }.getOrElse { emptyList() }
                // If listing the directories fails, the file list is treated as empty, which
                // counts as EMPTY. For example, two files in items and one in trash with no
                // identity file give FOREIGN with the count 3.
                return if (files.isEmpty()) Preflight(Slot.EMPTY) else Preflight(Slot.FOREIGN, "这个号位里有 ${files.size} 个文件，但没有账户身份")
            }
            val parsed = runCatching { parseUserFile(text) }.getOrNull()
                ?: return Preflight(Slot.FOREIGN, "这个号位上的文件不是本程序的账户身份")
            // MINE only when the local identity file parses to the same userId. A missing local
            // file yields null, which never matches, so the result is OTHER.
            Preflight(if (localUserId() == parsed.userId) Slot.MINE else Slot.OTHER, remoteUserId = parsed.userId)
        } catch (e: Exception) {
            // Any exception from the channel, the listing or the identity read ends here.
            abort()   // 连不上网盘：向导清干净
            Preflight(Slot.ERROR, e.message?.takeIf { it.isNotBlank() } ?: "连不上网盘，检查地址、账号和网盘密码")
        }
    }

    /** 本地身份文件里的账户 ID；读不到或解析失败为 null。 */
    private fun localUserId(): String? =
        readText(userFilePath())?.let { runCatching { parseUserFile(it)?.userId }.getOrNull() }

    /**
     * 用账户密码解开云端 user.pmu。云端是本账户且库密钥与本机不同时，
     * 记下这次解开的结果，供 [toCloud] 接管云端库密钥。
     */
    fun verifyRemoteMaster(master: String): RemoteCheck {
        // The three early returns all report ok=false and sameUser=false.
        if (master.isEmpty()) return RemoteCheck(false, false, "请输入账户密码")
        val b = box() ?: return RemoteCheck(false, false, "网盘通道不可用，请返回重填")
        val text = runCatching { b.get(IDENTITY_FILE) }.getOrNull()
            ?: return RemoteCheck(false, false, "读不到云端的账户身份")
        val parsed = runCatching { parseUserFile(text) }.getOrNull()
            ?: return RemoteCheck(false, false, "云端的账户身份读不出来")
        // The pepper is passed as null here, whereas verifyLocalMaster passes the cached pepper.
        val session = runCatching { openUserWithMaster(parsed, master, null) }.getOrNull()
            ?: return RemoteCheck(false, false, "账户密码不对")
        val sameLocal = localUserId() == session.userId
        val vaultKey = AppState.session?.vk
        // Taking over the cloud key requires three things: the same user, a local session with a
        // vault key, and key bytes that differ from the cloud session's key.
        val takesKey = sameLocal && vaultKey != null && !vaultKey.contentEquals(session.vk)
        // Every call overwrites the pending take, so a take from an earlier check never outlives a
        // later check that does not need it.
        pendingCloudTake = if (takesKey && sameLocal) CloudTake(parsed, session, master) else null
        // The message stays empty on success.
        return RemoteCheck(true, sameLocal, takesCloudKey = takesKey)
    }

    /**
     * 扫描本地与网盘之间的冲突：
     *  - 同 id 的平台内容有出入（SAME_ID），或同 id 的条目不一致；
     *  - 本地平台与仅远端有的平台标题/网址相同但 id 不同（SAME_INFO），连同双方的子条目。
     * 解密时优先用待接管的云端库密钥。
     */
    fun scanConflicts(): Scan {
        // Without a channel or a key, the scan returns empty lists and does not touch lastScan.
        val b = box() ?: return Scan(emptyList(), emptyList())
        // Items are decrypted with the cloud key that toCloud is about to adopt, so that they
        // match what the sync will use.
        val vk = pendingCloudTake?.opened?.vk
            ?: AppState.session?.vk
            ?: return Scan(emptyList(), emptyList())
        // The cache is cleared because the key may differ from the one used in the previous scan.
        remoteCache.clear()
        // 同一条在 items 和 trash 里都有时，只认更新时间更新的那代
        val index = HashMap<String, Pair<Long, String>>()
        // items is listed before trash. Because only a strictly newer updatedAt replaces an entry,
        // a tie keeps the items copy. For example, hash h at 100 in items and at 120 in trash
        // gives index[h] = (120, trash).
        for (dir in arrayOf(DIR_ITEMS, DIR_TRASH)) {
            // A directory that fails to list is treated as empty.
            val names = runCatching { b.list(dir) }.getOrElse { emptyList() }
            for (name in names) {
                // File names that parseItemName rejects are skipped.
                val (hash, updatedAt) = parseItemName(name) ?: continue
                val seen = index[hash]
                if (seen != null && updatedAt <= seen.first) continue
                index[hash] = updatedAt to dir
            }
        }
        // The index is kept so that remoteTitle can look up parent platforms later.
        remoteIndex = index
        val localByHash = HashMap<String, VaultItem>()
        // Local items are keyed by the same keyed hash of their id that names the remote files, so
        // the two sides can be joined without decrypting everything.
        for (item in AppState.itemsForSync()) localByHash[itemIdHash(vk, item.id)] = item
        // Parent titles come from the whole local vault, including items that itemsForSync may not
        // return.
        val localTitles = AppState.vault.items.associate { it.id to it.title }

        val platforms = ArrayList<PlatformConflict>()
        val entries = ArrayList<EntryConflict>()
        for ((hash, ver) in index) {
            val local = localByHash[hash] ?: continue
            // An equal timestamp counts as the same version, so that item is never downloaded.
            if (ver.first == local.updatedAt) continue
            val remote = remoteItemOf(b, vk, hash, ver) ?: continue
            // The remote copy is given the local timestamp before the two are compared, so an item
            // that differs only in updatedAt is not a conflict.
            if (remote.copy(updatedAt = local.updatedAt) == local) continue
            // If both items are top-level, it is a platform conflict, recorded only when the title
            // or URL differs; a difference only in other fields records nothing. If either side
            // has a parent, it becomes an entry conflict.
            if (local.parentId == null && remote.parentId == null) {
                if (platformDiffers(local, remote)) platforms.add(PlatformConflict(local, remote, PlatformMatch.SAME_ID))
                continue
            }
            // The parent names are shown as blank when an item has no parent.
            entries.add(
                EntryConflict(
                    local.id,
                    local,
                    remote,
                    local.parentId?.let { localTitles[it] } ?: "",
                    remote.parentId?.let { remoteTitle(b, vk, it, localTitles) } ?: "",
                )
            )
        }

        // 仅远端有的顶层平台：最多解密 200 条
        val localIds = AppState.vault.items.map { it.id }.toSet()
        // Collects top-level, non-deleted platforms that have no local counterpart.
        val remoteOnly = ArrayList<VaultItem>()
        var decrypted = 0
        for ((hash, ver) in index) {
            if (localByHash[hash] != null) continue
            // The cap counts every decryption attempt, including failed ones and child items.
            // HashMap iteration order is unspecified, so which items fall under the cap is not
            // fixed.
            if (decrypted >= 200) break
            decrypted++
            val remote = remoteItemOf(b, vk, hash, ver) ?: continue
            // Child items and deleted platforms are never paired by information.
            if (remote.parentId != null || remote.deleted) continue
            remoteOnly.add(remote)
        }

        // 本地平台配对信息相同的远端平台，每个远端平台只配一次
        val claimed = HashSet<String>()
        // A local platform that already has a SAME_ID conflict gets no information pairing as
        // well.
        val sameIdLocal = platforms.filter { it.match == PlatformMatch.SAME_ID }.map { it.local.id }.toSet()
        // Only top-level, non-deleted local platforms are paired.
        for (local in AppState.itemsForSync().filter { it.parentId == null && !it.deleted }) {
            if (local.id in sameIdLocal) continue
            // The candidate must be unclaimed, must use an id unknown to the local vault (deleted
            // items count as known), and must have the same tokenHost flag and matching title and
            // URL.
            val match = remoteOnly.firstOrNull {
                it.id !in claimed && it.id != local.id && it.id !in localIds &&
                    it.tokenHost == local.tokenHost && samePlatformInfo(local, it)
            } ?: continue
            // Claiming the match stops a second local platform from pairing with the same remote
            // platform.
            claimed.add(match.id)
            platforms.add(PlatformConflict(local, match, PlatformMatch.SAME_INFO))
        }

        val sameInfo = platforms.filter { it.match == PlatformMatch.SAME_INFO }
        // Remote children are needed only for SAME_INFO pairs. This pass decrypts every indexed
        // item, with remoteCache sparing repeated downloads.
        val remoteKids: Map<String, List<VaultItem>> = if (sameInfo.isEmpty()) emptyMap() else {
            val parents = sameInfo.map { it.remote.id }.toSet()
            val kids = HashMap<String, MutableList<VaultItem>>()
            for ((hash, ver) in index) {
                val item = remoteItemOf(b, vk, hash, ver) ?: continue
                val parentId = item.parentId
                if (parentId == null || parentId !in parents || item.deleted) continue
                kids.getOrPut(parentId) { ArrayList() }.add(item)
            }
            kids
        }
        // SAME_INFO conflicts are rebuilt with both sides' non-deleted children, which
        // applyChoices reparents or deletes. Local children come from the whole local vault.
        val withKids = platforms.map { cf ->
            if (cf.match != PlatformMatch.SAME_INFO) cf
            else PlatformConflict(
                cf.local,
                cf.remote,
                cf.match,
                AppState.vault.items.filter { it.parentId == cf.local.id && !it.deleted },
                remoteKids[cf.remote.id] ?: emptyList(),
            )
        }
        // Boolean sort puts false first, so non-token platforms and entries come before token
        // ones. The result is stored as lastScan, which toCloud reuses.
        return Scan(
            withKids.sortedWith(compareBy<PlatformConflict>({ it.tokenHost }, { it.label })),
            entries.sortedWith(compareBy<EntryConflict>({ it.tokenDomain }, { it.localPlatform }, { it.label })),
        ).also { lastScan = it }
    }

    /**
     * Called by abort and on a successful toCloud so that neither scan data nor decrypted items
     * outlive the wizard. remoteItemOf caches only items that were fetched and decoded
     * successfully, so failures are retried on the next lookup.
     */
    private fun clearScanCache() {
        lastScan = null
        remoteCache.clear()
        remoteIndex = emptyMap()
    }

    /** 远端索引：itemIdHash → (updatedAt, 所在目录)。 */
    private var remoteIndex: Map<String, Pair<Long, String>> = emptyMap()

    // 读一条远端条目并解密，结果缓存在 remoteCache
    private fun remoteItemOf(b: ItemBox, vk: ByteArray, hash: String, ver: Pair<Long, String>): VaultItem? =
        remoteCache[hash] ?: runCatching { b.get("${ver.second}/${itemFileName(hash, ver.first)}") }.getOrNull()
            ?.let { decryptItem(vk, it) }?.let { decodeItemJson(it) }?.also { remoteCache[hash] = it }

    /** 远端平台的标题；远端读不到时用本地同 id 的标题。 */
    private fun remoteTitle(b: ItemBox, vk: ByteArray, platformId: String, localTitles: Map<String, String>): String =
        remoteIndex[itemIdHash(vk, platformId)]?.let { remoteItemOf(b, vk, itemIdHash(vk, platformId), it)?.title }
            ?: localTitles[platformId].orEmpty()

    // 比较前的规范化：去首尾空白、转小写
    private fun normText(s: String): String = s.trim().lowercase()
    // 网址另外去掉结尾的斜杠
    private fun normUrl(s: String): String = s.trim().trimEnd('/').lowercase()
    /** 平台信息（标题/网址）有出入。 */
    private fun platformDiffers(a: VaultItem, b: VaultItem): Boolean =
        normText(a.title) != normText(b.title) || normUrl(a.url) != normUrl(b.url)
    // 标题相同且非空，网址相同或有一侧为空，才算同一个平台
    private fun samePlatformInfo(a: VaultItem, b: VaultItem): Boolean {
        // Titles must match after trim and lowercase and must not be empty. For example, "Mail "
        // and "mail" match.
        val ta = normText(a.title); if (ta.isEmpty() || ta != normText(b.title)) return false
        val ua = normUrl(a.url); val ub = normUrl(b.url)
        // The URLs must be equal after trimming trailing slashes ("x/" equals "x"), unless one
        // side is blank, in which case they count as the same.
        return ua == ub || ua.isEmpty() || ub.isEmpty()
    }

    /**
     * message carries either the error text or, on some successes, a result such as the new code
     * or an upload count.
     */
    data class Result(val ok: Boolean, val message: String = "")

    // verifyRemoteMaster 解开的云端身份，toCloud 用它接管云端库密钥
    private var pendingCloudTake: CloudTake? = null
    /**
     * Reused by toCloud so that the choices apply to the same conflict objects the user saw.
     */
    private var lastScan: Scan? = null
    /**
     * Keyed by item hash. It holds decrypted items until clearScanCache runs.
     */
    private val remoteCache = HashMap<String, VaultItem>()
    /**
     * Holds the cloud identity file, its opened session and the account password until toCloud or
     * abort clears it.
     */
    private class CloudTake(val parsed: ParsedUserFile, val opened: UserSession, val master: String)

    /**
     * [master] 非空时先用它核对本机身份；[choices] 按冲突的 key/id 给出裁决，缺省本地胜（同信息平台缺省合并）。
     * 失败时把保险箱退回迁移前的快照，并清掉向导状态。
     */
    fun toCloud(url: String, user: String, pass: String, master: String = "", choices: Map<String, Pick> = emptyMap()): Result {
        // The inFlight check lets a retry go through after a failure that left the wizard running.
        if (!isLocalAccount() && !inFlight) return Result(false, "这个账户已经连在网盘上了")
        // A copy of the key, so it no longer follows the session once the session changes.
        val known = AppState.session?.vk?.copyOf()
            ?: return Result(false, "请先用账户密码解锁一次，再迁移账户")
        val code = SettingsStore.current.accountCode.trim()
        if (code.isEmpty()) return Result(false, "本机还没有账户代码，先完成建档")
        val text = readText(userFilePath())
            ?: return Result(false, "读不到本机的账户身份文件，先重新解锁一次")
        val parsed = runCatching { parseUserFile(text) }.getOrNull()
            ?: return Result(false, "本机的账户身份文件读不出来")

        // A non-empty master must open the local identity file. On a device with no identity
        // attached, this check also adopts it.
        if (master.isNotEmpty()) verifyLocalMaster(master)?.let { return Result(false, it) }
        // When prepare never ran, the credentials are staged from the arguments. Otherwise the
        // staged channel is used, and the arguments matter only when saveCredentials stores them.
        val firstTap = stagedCreds == null
        if (firstTap) {
            if (url.isBlank() || user.isBlank() || pass.isEmpty()) return Result(false, "网盘地址、账号、网盘密码三样都要填")
            stagedCreds = Triple(url.trim(), user.trim(), pass)
            if (stagedFolder.isBlank()) stagedFolder = SettingsStore.current.accountFolder.ifBlank { code }
            restage()
        }
        inFlight = true
        // 有裁决要落地时先拍快照，失败可退回
        val snapshot = if (choices.isNotEmpty()) AppState.snapshotVault() else null
        // Every failure inside this block restores the snapshot, if one was taken, and aborts the
        // wizard.
        return try {
            staged?.listAccounts()
            val b = box() ?: throw Exception("WebDAV 还没配齐：地址、账号、网盘密码三样都要填")
            // 网盘上已有别的账户身份就拒绝
            val remoteText = b.get(IDENTITY_FILE)
            // An identity file that fails to parse gives a null id, which also counts as a
            // different account.
            if (!remoteText.isNullOrEmpty()) {
                val remoteId = runCatching { parseUserFile(remoteText) }.getOrNull()?.userId
                if (remoteId != parsed.userId)
                    return failRollback(snapshot, "网盘上已经有一个账户代码为 $code 的账户，换一个网盘目录再试")
            }
            // 云端库密钥与本机不同：先接管云端身份，再用它的密钥同步
            val pendingTake = pendingCloudTake?.takeIf { it.opened.userId == parsed.userId }
            // The cloud identity is adopted only if it belongs to the same user as the local file.
            // Its session key then replaces the local key for the sync.
            val vk = if (pendingTake != null) {
                // adoptCloudIdentity returns an error text, or null when it succeeds.
                AppState.adoptCloudIdentity(pendingTake.parsed, pendingTake.opened, pendingTake.master, pendingTake.opened.pepper, true)?.let { return failRollback(snapshot, it) }
                AppState.session?.vk?.copyOf() ?: return failRollback(snapshot, "接管云端库密钥后会话丢失，请重新解锁再试")
            } else known
            // If no scan has run yet, one is run now with the current channel and key.
            if (choices.isNotEmpty()) applyChoices(choices, lastScan ?: scanConflicts())
            val result = ItemSync.runOnce(b, vk)
            // The remote identity is read back after the sync. A missing file becomes "", which
            // fails to parse and so counts as not landed.
            val landed = runCatching { parseUserFile(b.get(IDENTITY_FILE) ?: "") }.getOrNull()
            if (landed == null || landed.userId != parsed.userId)
                return failRollback(snapshot, result.identityNote.ifBlank { "账户身份没能传上网盘，已退回本地账户" })
            // 身份已落到网盘：保存连接信息
            WebdavJoin.saveCredentials(url, user, pass)
            // The folder is written only when the settings have none, and the downgrade and
            // rotation flags are cleared.
            SettingsStore.update {
                if (it.accountFolder.isBlank()) it.accountFolder = stagedFolder
                it.deviceDowngraded = false
                it.masterRotatedLocked = false
            }
            // 网盘配置没能写稳进本机设置：退回本地账户
            if (!sealCloudConfig()) {
                // This path clears the cloud configuration and the wizard state but does not
                // restore the vault snapshot.
                forgetCloudConfig()
                abort()
                return Result(false, "网盘配置没能写进本机，已退回本地账户，请重试")
            }
            // On success all wizard state is cleared, including the stored cloud password.
            stagedCreds = null; staged = null; stagedFolder = ""; inFlight = false; pendingCloudTake = null; clearScanCache()
            // The success record logs the code, the folder and only the length of the URL.
            ErrorLog.report(
                IllegalStateException(
                    "migrate: 上云成功 code=$code folder=${SettingsStore.current.accountFolder} urlLen=${SettingsStore.current.webdavUrl.length} 已自证落盘"
                )
            )
            Result(
                true,
                if (result.uploaded > 0) "已上传 ${result.uploaded} 条" else ""
            )
        } catch (e: Exception) {
            failRollback(snapshot, e.message?.takeIf { it.isNotBlank() } ?: "迁移失败，账户仍是本地账户")
        }
    }

    /** 失败收尾：有快照就退回快照，再清掉向导状态。 */
    private fun failRollback(snapshot: Vault?, message: String): Result {
        // Only the vault is restored. Changes made by adoptCloudIdentity are not undone here.
        snapshot?.let { AppState.restoreVault(it) }
        abort()
        return Result(false, message)
    }

    /** 按裁决改写本地条目，写入后再删掉被顶替的旧 id。 */
    private fun applyChoices(choices: Map<String, Pick>, scan: Scan) {
        // Used as deletedAt for tombstoned remote children.
        val now = nowMillis()
        val decided = ArrayList<VaultItem>()
        val forked = ArrayList<String>()
        // Children that have their own entry conflict are settled in step two and skipped in the
        // child loops.
        val entryKeys = scan.entries.map { it.id }.toSet()
        // 同信息平台：本地 id → 远端 id，条目的 parentId 跟着改挂
        val rewire = HashMap<String, String>()
        // Maps each local platform id paired by information to its remote id.
        for (cf in scan.platforms.filter { it.match == PlatformMatch.SAME_INFO }) rewire[cf.local.id] = cf.remote.id

        // ① 平台
        for (cf in scan.platforms) {
            // Keys come from PlatformConflict.key. A platform with no choice falls back to LOCAL
            // for SAME_ID and MERGE for SAME_INFO.
            val pick = choices[cf.key] ?: cf.defaultPick
            // The new timestamp is one above both versions, so the result is newer than either
            // side. For example, local 100 and remote 250 give 251.
            val raised = maxOf(cf.local.updatedAt, cf.remote.updatedAt) + 1
            if (cf.match == PlatformMatch.SAME_ID) {
                // SAME_ID conflicts keep their id, and only the chosen side's content is written.
                decided.add((if (pick == Pick.REMOTE) cf.remote else cf.local).copy(updatedAt = raised))
                continue
            }
            val winner = when (pick) {
                Pick.REMOTE -> cf.remote
                // MERGE keeps the remote item but fills a blank title or URL, or a null totp, from
                // the local item.
                Pick.MERGE -> cf.remote.copy(
                    title = cf.remote.title.ifBlank { cf.local.title },
                    url = cf.remote.url.ifBlank { cf.local.url },
                    totp = cf.remote.totp ?: cf.local.totp,
                )
                Pick.LOCAL -> cf.local.copy(id = cf.remote.id)   // 本地内容，用远端的 id
            }
            // Every SAME_INFO winner is saved under the remote id, so both devices converge on one
            // id.
            decided.add(winner.copy(id = cf.remote.id, updatedAt = raised))
            // 本地子条目：选远端则删掉，否则改挂到远端 id 下
            for (c in cf.localKids) {
                // With REMOTE the local children are deleted; otherwise they are moved under the
                // remote id. A moved child gets max(raised, own+1), so raised 251 and a child at
                // 300 give 301.
                if (c.id in entryKeys) continue
                if (pick == Pick.REMOTE) forked.add(c.id)
                else decided.add(c.copy(parentId = cf.remote.id, updatedAt = maxOf(raised, c.updatedAt + 1)))
            }
            // 选本地：远端子条目标记删除
            if (pick == Pick.LOCAL) for (c in cf.remoteKids) {
                // The remote children are tombstoned only for LOCAL. MERGE keeps the children of
                // both sides.
                if (c.id !in entryKeys) decided.add(c.copy(
                    updatedAt = maxOf(raised, c.updatedAt + 1),
                    deleted = true,
                    deletedAt = now,
                ))
            }
            // The local platform id is dropped in every SAME_INFO case because the remote id
            // replaces it.
            forked.add(cf.local.id)   // 本地旧 id 删除
        }
        // ② 条目：缺省本地胜
        for (cf in scan.entries) {
            // Entries without a choice keep the local side.
            val pick = choices[cf.id] ?: Pick.LOCAL
            val raised = maxOf(cf.local.updatedAt, cf.remote.updatedAt) + 1
            val winner = if (pick == Pick.REMOTE) cf.remote else cf.local
            // The parent is moved to the remote id when it was a local platform paired by
            // information.
            val p = winner.parentId?.let { rewire[it] ?: it }
            decided.add(winner.copy(parentId = p, updatedAt = raised))
        }
        // 先写入裁决结果，再删旧 id
        if (decided.isNotEmpty()) AppState.applySyncItems(decided)
        // The old ids are dropped only after the replacements are written, so a paired platform
        // never loses its children in between.
        if (forked.isNotEmpty()) AppState.dropLocalItems(forked)
    }

    /** 保存设置后读回，确认网盘地址和用户名已写进文件；最多试三次。 */
    private fun sealCloudConfig(): Boolean {
        // Each try saves and then reads the settings file back. The first readback that shows a
        // non-blank URL and user returns true.
        repeat(3) {
            SettingsStore.save()
            val back = runCatching { readText(settingsFilePath()) }.getOrNull()
                ?.let { runCatching { jsonCodec.decodeFromString(Settings.serializer(), it) }.getOrNull() }
            if (back != null && back.webdavUrl.isNotBlank() && back.webdavUser.isNotBlank()) return true
        }
        return false
    }

    /** 清掉向导的临时状态，本地账户不碰。 */
    fun abort(): Result {
        // Always reports success. Only the wizard fields and scan caches are reset; the account
        // and the vault are left untouched.
        inFlight = false; stagedCreds = null; staged = null; stagedFolder = ""; pendingCloudTake = null; clearScanCache()
        return Result(true)
    }

    /**
     * 换一个新的随机账户代码：改写身份文件，搬账户目录和安全存储，
     * 更新设置与账户登记，再按新代码重建临时通道。成功时 message 为新代码。
     */
    fun changeCode(): Result {
        // Needs an attached identity because the profile is rewritten with its vault key.
        val userSession = AppState.userSession
            ?: return Result(false, "请先用账户密码解锁一次，再换账户代码")
        val old = SettingsStore.current.accountCode.trim()
        if (old.isEmpty()) return Result(false, "本机还没有账户代码，先完成建档")
        // 首次建档的账户还在 data 根目录：先搬进 accounts/<old>/，下面才搬得动。
        AccountRegistry.migrateLegacyIfNeeded()
        // The file path is read after the legacy move so that it points into the account's own
        // directory.
        val text = readText(userFilePath())
            ?: return Result(false, "读不到本机的账户身份文件")
        val parsed = runCatching { parseUserFile(text) }.getOrNull()
            ?: return Result(false, "本机的账户身份文件读不出来")
        val prof = openProfile(parsed, userSession.vk)
            ?: return Result(false, "本机的账户身份解不开")
        // 新代码不能与网盘上已有的、本机登记的或当前的代码重复
        val remoteMarkers = runCatching { staged?.listAccounts() ?: webdavListAccounts() }
            .getOrNull()?.mapNotNull { it.second.takeIf(String::isNotBlank) }?.toSet() ?: emptySet()
        // Remote codes come from the staged channel, or from the configured listing when nothing
        // is staged. A failed listing gives an empty set, and only non-blank codes count.
        val taken = remoteMarkers + AccountRegistry.list().map { it.code }
        // Redraws until the code is in neither the taken set nor equal to the old code.
        val newCode = randomAccountCode { it in taken || it == old }
        // The profile gets the new code and is signed with this device's id and private key. The
        // returned session is attached once the move has finished.
        val (wrapped, session) = rewriteUserProfile(
            userSession,
            prof.copy(accountCode = newCode),
            DeviceIdentity.deviceId(),
            DeviceIdentity.privateKey(),
        )
        // The identity is written first. Until this succeeds, nothing else has changed.
        if (!writeText(userFilePath(), wrapped)) return Result(false, "改写账户身份失败")

        // 账户目录搬到新代码下
        val oldDir = accountDirOf(old)
        val newDir = accountDirOf(newCode)
        // Files are copied before the old directory is deleted, so a failure leaves the old
        // directory whole.
        for (name in DIR_FILES) {
            val src = joinPath(oldDir, name)
            if (!fileExists(src)) continue
            // Missing and unreadable files are skipped. A failed write puts the old identity file
            // back and stops before the old directory is touched.
            val payload = readBytes(src) ?: continue   // 读不出的文件跳过
            if (!writeBytes(joinPath(newDir, name), payload)) {
                writeText(userFilePath(), text)   // 身份文件退回旧代码
                return Result(false, "搬账户目录失败（$name）")
            }
        }
        // Reached only after every readable file has been copied.
        deleteDir(oldDir)

        // 安全存储按账户代码分区：先取出旧代码下的条目，切换代码后写回
        val carried = listOf(
            "master", "webdav_pass", "vault_key", "user_pepper",
            "pin_salt", "pin_wrapped", "pin_len", "pending_recovery",
        ).mapNotNull { key -> secureGet(key)?.let { key to it } }
        // The old entries are removed before the switch; writing them back after it places them
        // under the new code.
        for ((key, _) in carried) secureRemove(key)
        // From here on, secure storage and account paths refer to the new code.
        DataDir.accountCode = newCode
        for ((key, value) in carried) securePut(key, value)
        // The folder follows the new code, whatever it was before.
        SettingsStore.update { it.accountCode = newCode; it.accountFolder = newCode }
        AccountRegistry.changeCode(old, newCode)
        // 附上新身份，按新代码重建临时通道
        AppState.adoptIdentity(session)
        // With no staged credentials, restage leaves the channel null.
        stagedFolder = newCode; restage()
        return Result(true, newCode)
    }

    /**
     * 退回本地账户：先从网盘上的设备名单里摘掉本机，再换本机库密钥、清掉网盘配置。
     * 没做成的步骤写在返回的 message 里。
     */
    fun toLocal(master: String = ""): Result {
        // A local account has nothing to leave.
        if (isLocalAccount()) return Result(false, "这个账户已经是本地账户")
        verifyLocalMaster(master)?.let { return Result(false, it) }
        // The account-switch bracket is closed in finally, so it ends even if the key rotation
        // throws.
        SyncManager.beginAccountSwitch()
        val left: Leave
        val lock: String?
        try {
            // Exceptions are reported and counted as FAILED, and the other steps still run.
            left = try { leaveDeviceList() } catch (e: Exception) { ErrorLog.report(e); Leave.FAILED }
            // Returns an error text, or null when the local vault key was replaced.
            lock = AppState.rotateLocalVaultKey(master)
            // The cloud configuration is cleared even if leaving the device list failed.
            forgetCloudConfig()
        } finally { SyncManager.endAccountSwitch() }
        // NOTHING is treated like OK. Two failures are joined with a space, and the message is
        // empty when everything succeeded.
        val message = buildString {
            if (left == Leave.FAILED) append("账户已在本地。网盘上这台设备的记录没能摘掉（连不上），可以在别的设备上把它移除。")
            if (lock != null) { if (isNotEmpty()) append(" "); append("本机密钥没能更换（$lock）。") }
        }
        // The result is success even with a non-empty message, because the account is local by
        // this point.
        return Result(true, message)
    }

    /** 从账户身份里删掉本机的设备条目和设备记录，并推送到网盘。 */
    private fun leaveDeviceList(): Leave {
        // The device's own id selects what is removed from the identity.
        val deviceId = DeviceIdentity.deviceId()
        // 没有已附上的身份：用库密钥临时解开本机身份文件
        val active = AppState.userSession ?: run {
            val vk = AppState.session?.vk ?: return Leave.FAILED
            val file = readText(userFilePath())?.let { runCatching { parseUserFile(it) }.getOrNull() } ?: return Leave.FAILED
            val prof = openProfile(file, vk) ?: return Leave.FAILED
            UserSession(file.userId, file.rev, file.updatedAt, vk, AppState.cachedPepper(),
                file.kekSpec, file.salt, file.entries, prof, null, deviceId)
        }
        // Removes identity entries whose type is 1 and whose id is this device's id.
        val newEntries = active.entries.filterNot { it.type == 1 && it.id == deviceId }
        val newDevices = active.profile.devices.filterNot { it.deviceId == deviceId }
        // If nothing was removed, there is nothing to push.
        if (newEntries.size == active.entries.size && newDevices.size == active.profile.devices.size) return Leave.NOTHING
        // Copies the session with only the entries replaced; the revision is passed through
        // unchanged.
        val next = UserSession(active.userId, active.rev, active.updatedAt, active.vk, active.pepper,
            active.kekSpec, active.salt, newEntries, active.profile, active.passwordKek, active.writerDeviceId)
        // The profile's device list is rewritten without this device and signed with this device's
        // key.
        val (wrapped, _) = rewriteUserProfile(next, active.profile.copy(devices = newDevices), deviceId, DeviceIdentity.privateKey())
        // Failing to push to the cloud is the only failure after this point.
        if (!WebdavJoin.pushIdentityNow(wrapped, active.vk)) return Leave.FAILED
        WebdavJoin.deleteDeviceFile(deviceId)   // 删不掉不算失败
        return Leave.OK
    }

    /**
     * 摘掉本机的结果：
     *  - [OK] 已从名单里删掉并推送到网盘；
     *  - [NOTHING] 名单里本来就没有本机；
     *  - [FAILED] 没能删掉。
     */
    private enum class Leave { OK, NOTHING, FAILED }

    /** 清掉本机的网盘配置和网盘密码。 */
    fun forgetCloudConfig() {
        // The sync switches are turned off and lastSyncAt is reset, while the account code and
        // folder are kept.
        SettingsStore.update {
            it.webdavUrl = ""
            it.webdavUser = ""
            it.syncEnabled = false
            it.webdavAutoSync = false
            it.lastSyncAt = 0L
        }
        // The stored cloud password is removed from secure storage.
        secureRemove("webdav_pass")
    }

    /**
     * remoteUserId is filled only for MINE and OTHER.
     */
    class Preflight(val slot: Slot, val message: String = "", val remoteUserId: String = "")

    /**
     * takesCloudKey is true when toCloud will switch to the cloud vault key.
     */
    class RemoteCheck(
        val ok: Boolean,
        val sameUser: Boolean,
        val message: String = "",
        val takesCloudKey: Boolean = false,
    )

    /**
     * EMPTY means no identity and no files, FOREIGN means files but no readable identity, and MINE
     * or OTHER compare account ids.
     */
    enum class Slot { EMPTY, MINE, OTHER, FOREIGN, ERROR }

    /**
     * MERGE is meaningful only for SAME_INFO platforms; elsewhere anything but REMOTE keeps the
     * local side.
     */
    enum class Pick { LOCAL, REMOTE, MERGE }

    /**
     * SAME_ID means the same item id on both sides, and SAME_INFO means different ids with
     * matching title and URL.
     */
    enum class PlatformMatch { SAME_ID, SAME_INFO }

    class PlatformConflict(
        val local: VaultItem,
        val remote: VaultItem,
        val match: PlatformMatch,
        val localKids: List<VaultItem> = emptyList(),
        val remoteKids: List<VaultItem> = emptyList(),
    ) {
        /**
         * SAME_INFO keys join both ids, so local "a" and remote "b" give "m:a|b". These are the
         * keys applyChoices looks up.
         */
        val key: String
            get() = if (match == PlatformMatch.SAME_ID) local.id else "m:${local.id}|${remote.id}"

        /**
         * True when either side is marked as a token host.
         */
        val tokenHost: Boolean
            get() = local.tokenHost || remote.tokenHost

        /**
         * The same defaults that applyChoices uses when no choice is given.
         */
        val defaultPick: Pick
            get() = if (match == PlatformMatch.SAME_INFO) Pick.MERGE else Pick.LOCAL

        /**
         * Falls back from the local title to the remote title and then to a fixed placeholder.
         */
        val label: String
            get() = local.title.ifBlank { remote.title }.ifBlank { "（未命名）" }
    }

    class EntryConflict(
        val id: String,
        val local: VaultItem,
        val remote: VaultItem,
        val localPlatform: String,
        val remotePlatform: String,
    ) {
        /**
         * Only the local item decides this flag.
         */
        val tokenDomain: Boolean
            get() = local.isToken() || local.tokenHost

        /**
         * Prefers the username, then the title, then the placeholder.
         */
        val label: String
            get() = local.username.ifBlank { local.title }.ifBlank { "（未命名）" }
    }

    class Scan(val platforms: List<PlatformConflict>, val entries: List<EntryConflict>) {
        /**
         * Counts platform and entry conflicts together.
         */
        val total: Int
            get() = platforms.size + entries.size

        fun isEmpty(): Boolean = total == 0

        /**
         * Splits the results by the token flag, matching the sort order used in scanConflicts.
         */
        fun platformsOf(token: Boolean): List<PlatformConflict> = platforms.filter { it.tokenHost == token }

        fun entriesOf(token: Boolean): List<EntryConflict> = entries.filter { it.tokenDomain == token }
    }
}
