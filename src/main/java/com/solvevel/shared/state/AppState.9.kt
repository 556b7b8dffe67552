package com.solvevel.shared.state

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.deviceEntry
import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.crypto.passwordEntryWithKek
import com.solvevel.shared.crypto.randomBytes
import com.solvevel.shared.crypto.repackVault
import com.solvevel.shared.crypto.rewrapWithNewVk
import com.solvevel.shared.crypto.unwrapWithMaster
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.util.uuid
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.PwStamp
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.VaultItem

object AppState {

    private var session: VaultSession? = null
    private var userSession: UserSession? = null

    /** 换 vk：用户身份文件用新 vk 重包；本机库文件若存在，也随之用新 vk 重包。 */
    private fun rotateUserFileVaultKey(master: String): String? {
        val userText = readText(userFilePath())
            ?: return "读不到本机的账户身份文件"
        val userFile = parseUserFile(userText)
            ?: return "账户身份文件读不出来"
        val pepper = userSession?.pepper ?: cachedPepper()
            ?: return "缺少账户密钥，请先用账户密码解锁一次"
        val unlocked = openUserWithMaster(userFile, master, pepper)
            ?: return "账户密码不对"
        val passwordKek = unlocked.passwordKek ?: return "账户密码不对"

        val newVk = randomBytes(32)
        val newUserId = DeviceIdentity.deviceId()
        val newPub = DeviceIdentity.publicKey()

        val newSession = UserSession(
            userId = unlocked.userId,
            rev = unlocked.rev,
            updatedAt = unlocked.updatedAt,
            vk = unlocked.vk,
            pepper = pepper,
            kekSpec = unlocked.kekSpec,
            salt = unlocked.salt,
            entries = unlocked.entries,
            // 设备列表只保留本机。
            profile = unlocked.profile.copy(
                devices = unlocked.profile.devices.filter { d -> d.deviceId == newUserId },
            ),
            passwordKek = passwordKek,
            deviceId = newUserId,
        )
        val (body, rebuiltSession) = rewrapWithNewVk(
            session = newSession,
            newVk = newVk,
            accountPassword = "",
            pepper = pepper,
            deviceId = newUserId,
            devicePriv = DeviceIdentity.privateKey(),
            userKekSpec = unlocked.kekSpec,
            accountPasswordKek = passwordKek,
        )

        // 库用旧 vk 解开，用新 vk 原样重包。
        val vaultText = readText(vaultFilePath())
        if (vaultText != null) {
            val vaultFile = parseVaultFile(vaultText) ?: return "库文件读不出来"
            val body2 = decryptBody(vaultFile, unlocked.vk) ?: return "库文件解不开"
            val vault = runCatching {
                // The body is decoded only to check it and to hold it in memory. The same `body2`
                // text is what gets repacked.
                jsonCodec.decodeFromString(Vault.serializer(), body2)
            }.getOrNull() ?: return "库正文解析失败"
            // The rewrapped vault gets a single device entry for this device and no password
            // entry. After this, it opens through this device's key only.
            val v2Session = VaultSession(
                vk = newVk,
                kekSpec = vaultFile.kekSpec,
                salt = vaultFile.salt,
                entries = listOf(deviceEntry(newVk, newUserId, newPub)),
            )
            // The vault file is rewritten before the identity file. The in-memory session and
            // vault are replaced only after this write succeeds.
            if (!writeText(vaultFilePath(), repackVault(v2Session, body2))) {
                return "写入库文件失败"
            }
            session = v2Session
            this.vault = vault
        }

        if (!writeText(userFilePath(), body)) return "写入账户身份失败"
        userSession = rebuiltSession
        // The key cache and PIN are updated last, only once both files are written.
        cacheVaultKey(newVk)
        removePin()
        return null
    }

    private fun rotateLegacyVaultKey(master: String): String? {
        val currentText = readText(vaultFilePath()) ?: return "库文件缺失"
        val currentFile = parseVaultFile(currentText) ?: return "库文件读不出来"
        val unlocked = unwrapWithMaster(currentFile, master)
            ?: return "账户密码不对"
        val kek = unlocked.kek ?: return "账户密码不对"
        val newVk = randomBytes(32)
        val deviceId = DeviceIdentity.deviceId()
        val body = decryptBody(currentFile, unlocked.vk)
            ?: return "库文件解不开"
        val vault = runCatching {
            jsonCodec.decodeFromString(Vault.serializer(), body)
        }.getOrNull() ?: return "库正文解析失败"
        // Two entries let the new key open either with the account password (via `kek`) or with
        // this device's key.
        val entries = listOf(
            passwordEntryWithKek(newVk, kek),
            deviceEntry(newVk, deviceId, DeviceIdentity.publicKey()),
        )
        // The session keeps its own copy of the `kek` array.
        val newSession = VaultSession(newVk, currentFile.kekSpec, currentFile.salt, entries, kek.copyOf())
        if (!writeText(vaultFilePath(), repackVault(newSession, body))) return "写入库文件失败"

        session = newSession
        this.vault = vault
        cacheVaultKey(newVk)
        removePin()
        return null
    }

    /**
     * 新建条目，返回建好的条目。
     */
    fun addItem(parentId: String?, kind: ItemKind, block: (VaultItem) -> VaultItem): VaultItem {
        val now = nowMillis()
        val fresh = block(
            VaultItem(
                id = uuid(), kind = kind, parentId = parentId, sortOrder = now, updatedAt = now,
            ),
        )
        // 带密码建出来，密码年龄从这一刻算起。
        val withStamp = if (fresh.password.isNotEmpty()) fresh.copy(pwSetAt = now) else fresh
        vault = vault.copy(items = vault.items + withStamp, updatedAt = now)
        saveVault()
        return withStamp
    }

    fun updateItem(id: String, block: (VaultItem) -> VaultItem) {
        val now = nowMillis()
        val newItems = vault.items.map { item ->
            if (item.id != id) return@map item
            val edited = block(item).copy(updatedAt = now)
            when {
                // 密码没动：年龄保持，但要兜上老条目从未被记录过年龄的情况。
                edited.password == item.password ->
                    if (edited.pwSetAt == 0L && edited.password.isNotEmpty()) {
                        // Older items with a password but `pwSetAt` of 0 get their previous
                        // `updatedAt` as the set time.
                        edited.copy(pwSetAt = item.updatedAt)
                    } else {
                        edited
                    }
                // 新密码落库，旧的进历史；历史里同一密码只留一条，最多 5 条。
                else -> {
                    // If the old password never had a time recorded, its history stamp falls back
                    // to the item's last `updatedAt`.
                    val old = PwStamp(item.password, item.pwSetAt.takeIf { it > 0 } ?: item.updatedAt)
                    val hist = if (old.pw.isEmpty()) edited.pwHistory
                    else (listOf(old) + edited.pwHistory.filterNot { it.pw == old.pw }).take(5)
                    edited.copy(pwSetAt = now, pwHistory = hist)
                }
            }
        }
        vault = vault.copy(items = newItems, updatedAt = now)
        saveVault()
    }

    /**
     * 批量设排序键：按给定的显示次序写 sortOrder，步长 1000。只动列出的条目；未列出的保持原值。
     */
    fun reorderEntries(orderedIds: List<String>) {
        // For example, ids [x,y,z] give 1000, 2000, 3000. A duplicate id keeps its last position.
        // Unknown ids match nothing.
        val order = orderedIds.mapIndexed { index, id -> id to (index + 1) * 1000L }.toMap()
        // An empty list writes nothing.
        if (order.isEmpty()) return
        val now = nowMillis()
        val newItems = vault.items.map { item ->
            val so = order[item.id] ?: return@map item
            item.copy(sortOrder = so, updatedAt = now)
        }
        vault = vault.copy(items = newItems, updatedAt = now)
        saveVault()
    }

    /**
     * 整体替换条目列表并落盘。
     */
    fun replaceItems(items: List<VaultItem>) {
        val now = nowMillis()
        vault = vault.copy(items = items, updatedAt = now)
        saveVault()
    }

    /** 软删：条目及其子条目标记 deleted 并落盘。 */
    fun softDelete(id: String) {
        val now = nowMillis()
        // The cascade reaches direct children only, not grandchildren.
        val doomed = vault.items
            .filter { it.id == id || it.parentId == id }
            .map { it.id }
            .toSet()
        val newItems = vault.items.map { item ->
            if (item.id in doomed && !item.deleted) {
                item.copy(deleted = true, deletedAt = now, updatedAt = now)
            } else {
                item
            }
        }
        vault = vault.copy(items = newItems, updatedAt = now)
        saveVault()
    }

    /**
     * 自愈：把 parentId 指向不存在条目的存活孤儿改为顶层并刷新 updatedAt。已软删项不动。
     * 返回被改动的条目 id（有改动时正文已落盘）。
     */
    fun healOrphanChildren(now: Long = nowMillis()): List<String> {
        val items = vault.items
        if (items.isEmpty()) return emptyList()
        // Soft-deleted items still count as existing here, so a child of a trashed parent is not
        // treated as an orphan.
        val liveIds = items.mapTo(HashSet(items.size)) { it.id }
        val adopted = ArrayList<String>()
        val healed = items.map { item ->
            val pid = item.parentId
            if (!item.deleted && pid != null && pid !in liveIds) {
                adopted.add(item.id)
                item.copy(parentId = null, updatedAt = now)
            } else {
                item
            }
        }
        // When nothing changed, nothing is saved and the empty list is returned.
        if (adopted.isEmpty()) return adopted
        vault = vault.copy(items = healed, updatedAt = now)
        saveVault()
        return adopted
    }

    /** 从回收站还原：目录级联所属条目，条目带上仍在回收站的父目录。 */
    fun restore(id: String) {
        val now = nowMillis()
        // An unknown id does nothing and writes nothing.
        val self = vault.items.find { it.id == id } ?: return
        val restoreIds = mutableSetOf(id)
        val parentId = self.parentId
        // 父目录还在回收站就一并还原。
        val parentInTrash = parentId != null && vault.items.any { it.id == parentId && it.deleted }
        if (parentInTrash) restoreIds.add(parentId!!)
        // An item with no parent is treated as a directory. Its deleted children come back with
        // it.
        if (self.parentId == null) {
            // 还原目录：所属条目一并还原。
            vault.items.filter { it.parentId == id && it.deleted }.forEach { restoreIds.add(it.id) }
        }
        val newItems = vault.items.map { item ->
            if (item.id in restoreIds && item.deleted) {
                item.copy(deleted = false, deletedAt = 0L, updatedAt = now)
            } else {
                item
            }
        }
        vault = vault.copy(items = newItems, updatedAt = now)
        saveVault()
    }

}
