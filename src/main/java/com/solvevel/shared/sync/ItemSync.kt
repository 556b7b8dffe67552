/*
 * Keeps the local vault and a cloud ItemBox in two-way sync, with one encrypted file per item.
 * Each file name carries a key-dependent hash of the item id and the item's modification
 * timestamp. runOnce delegates to runOnceCore, which does five things in order: it merges any
 * leftover whole-vault file, lists items/ and trash/, and picks a winner per hash by timestamp. It
 * then downloads and merges remote winners, batch-uploads local winners, and deletes superseded,
 * purged and expired files. Shared AppState is read and written throughout, and
 * DataDir.accountCode is rechecked before merging and before uploading, so an account switch
 * mid-round drops the round. When some items fail to decrypt and a rotated key is adopted, the
 * whole round runs once more with the session key.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.decryptItem
import com.solvevel.shared.crypto.encryptItem
import com.solvevel.shared.crypto.itemIdHash
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.decodeItemJson
import com.solvevel.shared.state.encodeItemJson
import com.solvevel.shared.state.jsonCodec
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.TOMBSTONE_KEEP_MS
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.needsWholeVaultUpload

/** 渠道里的空间分区（目录），以及根下的旧库文件名。 */
const val DIR_ITEMS = "items"
const val DIR_DEVICES = "devices"
const val DIR_TRASH = "trash"
const val LEGACY_VAULT_FILE = "vault.pm"
/**
 * Sentinel that mergeLegacyBlob returns after a successful merge; runOnceCore compares its result
 * against it to set migratedLegacy.
 */
private const val LEGACY_MIGRATED = "migrated"

/**
 * 条目文件名带上修改时间：<hash>.<ts>.pm。
 */
fun itemFileName(hash: String, ts: Long): String = "$hash.$ts.pm"

/** 解析 items 里的文件名 → (hash, ts)。不带 ts 或 hash 不是 32 位时返回 null。 */
fun parseItemName(name: String): Pair<String, Long>? {
    // Strips any directory prefix and the .pm suffix, e.g. "items/<32-char hash>.1700.pm" becomes
    // "<hash>.1700", which splits at the last dot into hash and 1700.
    val base = name.substringAfterLast('/').removeSuffix(".pm")
    val cut = base.lastIndexOf('.')
    // A result of -1 (no dot) or 0 (leading dot, empty hash) is rejected.
    if (cut <= 0) return null
    val ts = base.substring(cut + 1).toLongOrNull() ?: return null
    val hash = base.substring(0, cut)
    // Rejects non-positive timestamps and any hash not exactly 32 characters, e.g. "a.5.pm" fails
    // because the hash length is 1.
    if (ts <= 0 || hash.length != 32) return null
    return hash to ts
}

/**
 * 按条目双向同步——每轮：
 *   ① 合并一下可能残留的旧式整本 vault.pm；
 *   ② 扫一遍云端所有条目文件（items/ 活条目、trash/ 墓碑），按时间戳与本地比新旧，
 *      拉下较新的解密后合进本地；
 *   ③ 本地较新或云端没有的条目，加密后批量上传；
 *   ④ 云端旧版本、本地已 purge 条目的文件、以及超 30 天的 trash/ 墓碑，一并删除；
 *   ⑤ 有变化才重写 manifest，最后做一次同步身份检测。
 */
object ItemSync {

    /** 同步一轮；[vk] 为本机库密钥。 */
    fun runOnce(box: ItemBox, vk: ByteArray, now: Long = nowMillis()): ItemRound {
        val round = runOnceCore(box, vk, now)
        // 有条目解不开、且账户确已轮换过库密钥 → 换上会话里的新密钥重试一轮
        if (round.undecryptable > 0 && readoptRotatedKey(box)) {
            // Copies the session key so the retry never holds the session's own array.
            val newVk = AppState.session?.vk?.copyOf()
            // Retries only with a key that differs; if readopting leaves the same key, the first
            // round is returned unchanged.
            if (newVk != null && !newVk.contentEquals(vk)) {
                val retry = runOnceCore(box, newVk, now)
                val note = if (retry.identityNote.isBlank())
                    "检测到账户轮换过库密钥，已自动换上新密钥重试同步"
                else
                    "检测到账户轮换过库密钥，已自动换上新密钥重试同步；${retry.identityNote}"
                // Returns the retry's counts, with the key-rotation notice placed in front of any
                // identity note.
                return ItemRound(
                    retry.merged, retry.uploaded, retry.queued, retry.swept,
                    retry.migratedLegacy, retry.undecryptable, retry.legacyNote, note,
                )
            }
        }
        return round
    }

    /**
     * Returns all-zero counts if the account changes during I/O; throws if the batch upload stops
     * short.
     */
    private fun runOnceCore(box: ItemBox, vk: ByteArray, now: Long): ItemRound {
        // 记下本轮开始时的账户：下面 I/O 期间账户被换，就放弃本轮合并与上传，免得把条目混进别的账户
        val accountCode = DataDir.accountCode
        // 0) 顺手把可能残留的旧式整本 vault.pm 合并一次
        val legacy = mergeLegacyBlob(box, vk)
        val migrated = legacy == LEGACY_MIGRATED
        // A "skip:" result becomes a user-facing note with the prefix removed; an empty result
        // means there was nothing to merge.
        val legacyNote = if (legacy.startsWith("skip:")) legacy.removePrefix("skip:") else ""

        // 1) 扫云端：按条目哈希归组（items/ 活的，trash/ 墓碑）
        val remote = HashMap<String, Versions>()
        for (dir in arrayOf(DIR_ITEMS, DIR_TRASH)) {
            for (name in box.list(dir)) {
                // Names that parseItemName rejects are ignored, so stray files never take part in
                // sync.
                val (h, ts) = parseItemName(name) ?: continue
                // For each hash, rv.ts and rv.dir are the version compared against local below;
                // rv.all holds every listed (ts, dir) pair.
                remote.getOrPut(h) { Versions() }.add(ts, dir)
            }
        }

        // 2) 收拢本地「按条目哈希」的状态：活条目 / 已 purge 条目的时间戳
        val localLive = HashMap<String, VaultItem>()
        // Keys are itemIdHash(vk, id), so local entries only line up with remote files written
        // under the same vault key.
        for (item in AppState.itemsForSync(now)) localLive[itemIdHash(vk, item.id)] = item
        val localPurged = HashMap<String, Long>()
        for ((id, ts) in AppState.purgedSnapshot()) localPurged[itemIdHash(vk, id)] = ts

        // 3) 差量：云端较新 → 拉下；本地较新或云端没有 → 待上传
        val toDownload = ArrayList<Triple<String, Long, String>>()   // (hash, ts, 源目录)
        val pendingUpload = ArrayList<Pair<String, VaultItem>>()     // (hash, 条目)
        // 本地已 purge、云端不比 purge 新 → (hash, 云端各版本)，全部删掉
        val winnerCleanup = ArrayList<Pair<String, Versions>>()
        // 两边都有时，云端最新版以外的旧版本 (ts, 目录)
        val versionedCleanup = HashMap<String, List<Pair<Long, String>>>()
        // 本地领先时，上传成功后要删掉的云端最新版 (ts, 目录)
        val staleCleanup = HashMap<String, Pair<Long, String>>()

        // Union of local and remote hashes; a purged hash with no remote files is not visited.
        val hashes = (localLive.keys + remote.keys)
        for (h in hashes) {
            val local = localLive[h]
            val rv = remote[h]
            if (local == null) {
                // 云端有、本地没有：purge 过且云端不比 purge 新 → 删云端；否则拉下
                if (rv != null) {
                    val purgedTs = localPurged[h]
                    // Purged at 200 with remote ts 150: every remote version is deleted. With
                    // remote ts 250, the item was changed elsewhere after the purge, so it is
                    // downloaded.
                    if (purgedTs != null && rv.ts <= purgedTs) {
                        winnerCleanup.add(h to rv)
                    } else {
                        toDownload.add(Triple(h, rv.ts, rv.dir))
                    }
                }
            } else if (rv == null) {
                // 本地有、云端没有 → 上传
                pendingUpload.add(h to local)
            } else {
                // 两边都有：ts 更高的一边赢；平局时墓碑赢（删除要传播）
                val inTrash = rv.dir == DIR_TRASH
                // Ties go to the deletion, e.g. local deleted at 100 vs remote items/ at 100 means
                // local wins. Remote trash/ at 100 vs local live at 100 means remote wins. Equal
                // timestamps with the same state mean neither side wins.
                val localWins = local.updatedAt > rv.ts ||
                    (local.updatedAt == rv.ts && local.deleted && !inTrash)
                val remoteWins = rv.ts > local.updatedAt ||
                    (rv.ts == local.updatedAt && inTrash && !local.deleted)
                // Every listed version except the compared one; these are deleted later whoever
                // wins.
                val others = rv.all.filter { !(it.first == rv.ts && it.second == rv.dir) }
                if (others.isNotEmpty()) versionedCleanup[h] = others
                when {
                    remoteWins -> toDownload.add(Triple(h, rv.ts, rv.dir))
                    localWins -> {
                        // When local wins, older remote versions are still downloaded and merged
                        // before being deleted through versionedCleanup.
                        for ((ts, d) in others) toDownload.add(Triple(h, ts, d))
                        pendingUpload.add(h to local)
                        // The remote file being replaced is only deleted after the upload
                        // succeeds.
                        staleCleanup[h] = rv.ts to rv.dir
                    }
                    // 其余情况本轮不动
                }
            }
        }

        // 4) 拉云端较新的版本，解密后收回；解不开的计数
        var undecryptable = 0
        val decodedFetched = ArrayList<VaultItem>()   // 扫云端成功解码的条目（扣除解不开的）
        for ((h, ts, dir) in toDownload) {
            val fn = itemFileName(h, ts)
            val key = "$dir/$fn"
            val obj = runCatching { box.get(key) }.getOrNull() ?: continue
            val opened = decryptItem(vk, obj)?.let { decodeItemJson(it) }
            // Both a decryption failure and a JSON decode failure count here; either one triggers
            // the key-rotation retry in runOnce.
            if (opened == null) { undecryptable++; continue }
            decodedFetched.add(opened)
        }
        // 5) 把云端扫回来的合进本地
        if (DataDir.accountCode != accountCode) {
            return ItemRound(0, 0, 0, 0, false, undecryptable, legacyNote, "") // 账户被外部换了：放弃，绝不把条目错合到新账户
        }
        val merged = AppState.applySyncItems(decodedFetched)
        // 本轮拉取全部解开并收回时才修复孤儿子条目，修好的条目本轮一并上传
        val reattached = if (undecryptable == 0 && decodedFetched.size == toDownload.size) {
            // Runs only when every planned download was fetched and decoded.
            AppState.healOrphanChildren(now)
        } else emptyList()
        for (sid in reattached) {
            AppState.vault.items.firstOrNull { it.id == sid }
                ?.let { pendingUpload.add(itemIdHash(vk, sid) to it) }
        }
        // 最新改动先上传
        if (pendingUpload.size > 1) {
            // The take(uploaded) step below treats the first uploaded entries as the ones that
            // succeeded, so newest-first order favours recent edits.
            pendingUpload.sortByDescending { it.second.updatedAt }
        }

        // 6) 按合并后的本地状态加密待上传条目
        val finalLive = HashMap<String, VaultItem>()
        // Rebuilt after merging, so uploads carry the merged state, and each file name uses the
        // item's current updatedAt.
        for (item in AppState.itemsForSync(now)) finalLive[itemIdHash(vk, item.id)] = item

        val activeUpload = ArrayList<Triple<String, String, String>>()   // (itemHash, key, sealed)
        for ((h, _) in pendingUpload) {
            val vi = finalLive[h] ?: continue                   // 条目已不在待同步集合里，跳过
            // Deleted items go to trash/ as tombstones; live items go to items/.
            val dir = if (vi.deleted) DIR_TRASH else DIR_ITEMS
            val key = "$dir/${itemFileName(h, vi.updatedAt)}"
            val sealed = encryptItem(vk, encodeItemJson(vi))
            activeUpload.add(Triple(h, key, sealed))
        }
        // 一次批量上传；期间账户被换就不传，本轮放弃
        if (DataDir.accountCode != accountCode) return ItemRound(0, 0, 0, 0, false, undecryptable, legacyNote, "")
        val uploaded = if (activeUpload.isNotEmpty() && DataDir.accountCode == accountCode)
            box.putAll(activeUpload.map { it.second to it.third }) else 0
        // **只有全传上去才清旧**
        if (uploaded < activeUpload.size) {
            throw Exception("${box.name}：传到第 ${uploaded + 1} 条时失败了")
        }

        // 7) 清理：删失败的下一轮再来
        var swept = 0
        // 本地领先的条目：新版传上去后删掉云端原先的最新版
        for (h in activeUpload.take(uploaded).map { it.first }) {
            val (ts, d) = staleCleanup[h] ?: continue
            runCatching { box.del("$d/${itemFileName(h, ts)}") }
            swept++
        }
        // 云端最新版以外的旧版本
        for ((h, vs) in versionedCleanup) {
            for ((ts, d) in vs) {
                runCatching { box.del("$d/${itemFileName(h, ts)}") }
                swept++
            }
        }
        // 本地已 purge 的条目：云端各版本全删
        for ((h, vs) in winnerCleanup) {
            for ((ts, d) in vs.all) {
                runCatching { box.del("$d/${itemFileName(h, ts)}") }
                swept++
            }
        }
        // 废纸篓保存期回收：trash/ 墓碑满 30 天就删
        for ((h, vs) in remote) {
            // Ages are judged on the compared remote version: a trash/ tombstone older than
            // TOMBSTONE_KEEP_MS at the round's start time is removed.
            if (vs.dir == DIR_TRASH && now - vs.ts > TOMBSTONE_KEEP_MS) {
                runCatching { box.del("$DIR_TRASH/${itemFileName(h, vs.ts)}") }
                swept++
            }
        }

        // 8) 有变化才重写 manifest
        if (uploaded > 0 || merged > 0 || swept > 0) {
            // A manifest write failure is ignored and does not fail the round.
            runCatching { box.putManifest(manifestJson()) }
        }
        // Reached on every round that was not abandoned, even one with no changes.
        AppState.markItemGeneration()
        // Any failure in the identity check yields an empty note.
        val identityNote = runCatching { syncIdentity(box, vk, now) }.getOrDefault("")
        return ItemRound(
            merged = merged,
            uploaded = uploaded,
            queued = 0,
            swept = swept,
            migratedLegacy = migrated,
            undecryptable = undecryptable,
            legacyNote = legacyNote,
            identityNote = identityNote,
        )
    }

    /** 本机同步 manifest 的 JSON：设备 ID、设备名、最新改动时间、活条目数与墓碑数。 */
    private fun manifestJson(): String {
        val deviceName = SettingsStore.current.deviceName
        return jsonCodec.encodeToString(
            DeviceManifest.serializer(),
            DeviceManifest(
                DeviceIdentity.deviceId(),
                deviceName.ifBlank { "未命名设备" },
                AppState.vault.items.maxOfOrNull { it.updatedAt } ?: 0L,
                AppState.vault.live().size,
                AppState.vault.items.count { it.deleted },
            ),
        )
    }

    /** 残留旧式 vault.pm 整本合并；返回空字串=不存在/无需合并，"migrated"=已合并，"skip:原因"=已跳过。 */
    private fun mergeLegacyBlob(box: ItemBox, vk: ByteArray): String {
        // Nothing is merged unless the local vault still needs a whole-vault upload; a missing or
        // unreadable file also returns "".
        if (!AppState.vault.needsWholeVaultUpload()) return ""
        val envText = runCatching { box.get(LEGACY_VAULT_FILE) }.getOrNull() ?: return ""
        // 带签名封套的只在校验通过时合并；不可信 / 签名不对的跳过；不是封套的按裸库文件处理
        when (val check = parseAndVerifyEnvelope(envText)) {
            is EnvelopeCheck.Ok -> {
                // An unparsable blob counts as nothing to merge, not as migrated.
                val file = parseVaultFile(check.envelope.blob) ?: return ""
                val body = decryptBody(file, vk) ?: return "skip:云端旧库用本机库密钥解不开，已跳过（库不是同一个）"
                AppState.applyMergedRemote(body)
            }
            is EnvelopeCheck.Untrusted -> {
                // Falls back to the first six characters of the device id when the name is blank.
                val name = check.name.ifBlank { check.deviceId.take(6) }
                return "skip:云端旧库来自未配对设备「$name」，已跳过（不影响条目同步）"
            }
            EnvelopeCheck.BadSignature -> {
                return "skip:云端旧库签名校验失败，已跳过（不影响条目同步）"
            }
            EnvelopeCheck.NotEnvelope -> {
                // A file that is not an envelope is parsed as a bare vault file and merged on the
                // same terms.
                val file = parseVaultFile(envText) ?: return ""
                val body = decryptBody(file, vk) ?: return "skip:云端旧库用本机库密钥解不开，已跳过（库不是同一个）"
                AppState.applyMergedRemote(body)
            }
        }
        // Reached only after applyMergedRemote has run in one of the two merging branches.
        return LEGACY_MIGRATED
    }

}
