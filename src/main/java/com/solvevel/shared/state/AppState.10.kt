package com.solvevel.shared.state

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.RemovedDevice
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.rewriteUserProfile
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.dataDir
import com.solvevel.shared.storage.deleteFile
import com.solvevel.shared.storage.joinPath
import com.solvevel.shared.storage.purgedFilePath
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.WebdavJoin
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.mergeItem
import com.solvevel.shared.vault.mergeVaults
import com.solvevel.shared.vault.purgeTombstones
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The unlocked vault state: the vault and user sessions, the in-memory vault, and the purge
 * tombstone ledger that keeps purged items from being restored by a later merge.
 */
object AppState {

    /** The data dir [purgedMap] was loaded from. */
    private var purgedDir: String? = null

    private var session: VaultSession? = null

    private var userSession: UserSession? = null

    /** The purge tombstones: item id → when it was purged. */
    private var purgedMap: MutableMap<String, Long> = LinkedHashMap()

    private val mapCodec: KSerializer<Map<String, Long>> = MapSerializer(String.serializer(), Long.serializer())

    /** Permanently remove an item and its children, recording them in the purge ledger. */
    fun purgeForever(id: String) {
        val target = vault.items.filter { it.id == id || it.parentId == id }
        if (target.isEmpty()) return
        val now = nowMillis()
        val ledger = purged()
        // Only the item and its direct children (parentId equal to id) are recorded and removed.
        // Deeper descendants are not.
        for (item in target) ledger[item.id] = now
        // The ledger is written before the vault changes, so the tombstone exists even if saving
        // the vault fails.
        writePurged(ledger, now)
        val gone = target.map { it.id }.toSet()
        setVault(vault.copy(items = vault.items.filter { it.id !in gone }, updatedAt = now))
        saveVault()
    }

    /** The current vault, so it can be restored wholesale later. */
    fun snapshotVault(): Vault = vault

    /** Put back a vault taken with [snapshotVault]. */
    fun restoreVault(snap: Vault) {
        if (vault === snap) return
        setVault(snap)
        saveVault()
    }

    /** Drop ids from the local vault, recording them in the purge ledger. */
    fun dropLocalItems(ids: Collection<String>) {
        // Duplicates collapse, and ids not present in the vault are neither recorded nor removed.
        val drop = ids.toSet().filter { id -> vault.items.any { it.id == id } }
        if (drop.isEmpty()) return
        val now = nowMillis()
        val ledger = purged()
        for (id in drop) ledger[id] = now
        writePurged(ledger, now)
        val gone = drop.toSet()
        setVault(vault.copy(items = vault.items.filter { it.id !in gone }, updatedAt = now))
        saveVault()
    }

    /** Read the purge ledger for the current data dir. */
    private fun purged(): MutableMap<String, Long> {
        val dir = dataDir()
        // The ledger is cached per data dir. Switching dirs reloads it from that dir's file, and
        // clearPurged resets purgedDir to force a reload.
        if (purgedDir != dir) {
            purgedDir = dir
            purgedMap = readPurged(dir)
        }
        return purgedMap
    }

    private fun readPurged(dir: String): MutableMap<String, Long> {
        // A missing ledger file yields an empty ledger.
        val raw = readText(joinPath(dir, "purged.json")) ?: return LinkedHashMap()
        val now = nowMillis()
        val out = LinkedHashMap<String, Long>()
        try {
            // Drop entries older than 30 days.
            for ((id, ts) in jsonCodec.decodeFromString(mapCodec, raw)) {
                // 2_592_000_000 ms is 30 days (30 × 24 × 3600 × 1000). The comparison is strict,
                // so an entry exactly 30 days old is dropped. One purged 29 days ago is kept.
                if (now - ts < 2_592_000_000L) out[id] = ts
            }
        } catch (_: Throwable) {
            // A corrupt ledger is ignored; whatever was read so far is kept.
        }
        return out
    }

    /** Persist a ledger, trimmed to entries younger than 30 days. */
    private fun writePurged(ledger: Map<String, Long>, now: Long) {
        val kept = LinkedHashMap<String, Long>()
        // The same 30-day cutoff as readPurged, measured from the caller's now. Entries are
        // trimmed on every write, so the file cannot grow without bound.
        for ((id, ts) in ledger) if (now - ts < 2_592_000_000L) kept[id] = ts
        writeText(purgedFilePath(), jsonCodec.encodeToString(mapCodec, kept))
    }

    /** A copy of the purge ledger (id to purge time). */
    fun purgedSnapshot(): Map<String, Long> = purged().toMap()

    /** Forget the purge ledger and delete its file. */
    private fun clearPurged() {
        purgedDir = null
        purgedMap = LinkedHashMap()
        deleteFile(purgedFilePath())
    }

    /**
     * Merge a decrypted remote vault into the local one, then save it.
     *
     * @return the count reported by the merge.
     */
    fun applyMergedRemote(remoteJson: String): Int {
        // Malformed JSON throws here, before any local state is touched.
        val remote = jsonCodec.decodeFromString(Vault.serializer(), remoteJson)
        // Sweep expired tombstones first, then merge.
        val base = purgeTombstones(vault, nowMillis())
        val merged = mergeVaults(base, remote)
        setVault(merged.first)
        saveVault(notify = false)
        return merged.second
    }

    /** Items to push: everything except tombstones deleted 30 days or more before [now]. */
    fun itemsForSync(now: Long = nowMillis()): List<VaultItem> =
        vault.items.filter { !(it.deleted && now - it.deletedAt >= 2_592_000_000L) }

    /**
     * Merge an incoming item set into the item-based vault. [mergeItem] picks the winner; items
     * purged here at or after their last edit are skipped, and expired tombstones are dropped.
     * Persists only when something changed.
     *
     * @return how many items changed.
     */
    fun applySyncItems(incoming: List<VaultItem>): Int {
        if (incoming.isEmpty()) return 0
        val now = nowMillis()
        val ledger = purgedSnapshot()
        val base = purgeTombstones(vault, now)
        val ours = LinkedHashMap<String, VaultItem>()
        for (it in base.items) ours[it.id] = it
        var changes = 0
        for (inc in incoming) {
            // A locally purged copy must not come back.
            val p = ledger[inc.id]
            // Only copies last edited at or before the local purge are skipped. An incoming item
            // with updatedAt later than the purge time is merged and comes back.
            if (p != null && inc.updatedAt <= p) continue
            val merged = mergeItem(ours[inc.id], inc)
            if (merged.second) changes++
            ours[inc.id] = merged.first
        }
        // The sweep by purgeTombstones can shrink the vault even when no incoming item wins. A
        // size change is the only sign of that here.
        if (changes == 0) {
            // Only the dropped tombstones changed: persist just that.
            if (base.items.size != vault.items.size) {
                setVault(base)
                saveVault(notify = false)
            }
            return 0
        }
        setVault(
            base.copy(
                schema = 2,
                rev = base.rev + changes,
                updatedAt = maxOf(base.updatedAt, now),
                items = ours.values.sortedBy { it.id },
            ),
        )
        saveVault(notify = false)
        return changes
    }

    /**
     * Promote the vault to schema 2 with a revision of at least 2, unless it is already at
     * schema 2 or above with a revision above 1.
     */
    fun markItemGeneration() {
        if (vault.schema >= 2 && vault.rev > 1) return
        // rev is raised to at least 2. A higher existing rev is kept.
        setVault(vault.copy(schema = 2, rev = maxOf(vault.rev, 2L)))
        saveVault(notify = false)
    }

    /**
     * Revoke [deviceId]: drop its user-file entry and profile device record, rewrite the user
     * file, and drop its trust entry. Uses the live user session, or opens one from the stored
     * user file.
     *
     * @return [RevokeResult.FAILED] when no session could be opened, nothing was removed, or the
     * new file does not verify or cannot be written.
     */
    fun revokeDevice(deviceId: String): RevokeResult {
        // Captured before the fallback, so a session opened from the stored file is used only for
        // this rewrite. It is never installed as the live session.
        val haveSession = userSession != null
        val us = userSession ?: run {
            // The stored user file can only be opened with the vault session's vk.
            val savedVk = session?.vk ?: return RevokeResult.FAILED
            val file = runCatching { readText(userFilePath())?.let(::parseUserFile) }.getOrNull()
                ?: return RevokeResult.FAILED
            val profile = runCatching { openProfile(file, savedVk) }.getOrNull()
                ?: return RevokeResult.FAILED
            UserSession(
                file.userId, file.rev, file.updatedAt, savedVk, cachedPepper(),
                file.kekSpec, file.salt, file.entries, profile, passwordKek = null, DeviceIdentity.deviceId(),
            )
        }
        // Only entries of type 1 with a matching id are removed.
        val entries = us.entries.filterNot { it.type == 1 && it.id == deviceId }
        val devices = us.profile.devices.filterNot { it.deviceId == deviceId }
        // FAILED when the device appears in neither the entries nor the profile devices.
        if (entries.size == us.entries.size && devices.size == us.profile.devices.size) return RevokeResult.FAILED

        val now = nowMillis()
        // Any earlier removal record for this device is replaced with one stamped now. Sorting
        // keeps the list order deterministic.
        val removedDevices = (us.profile.removedDevices.filterNot { it.deviceId == deviceId } +
            RemovedDevice(deviceId, now)).sortedBy { it.deviceId }
        val workSession = UserSession(
            us.userId, us.rev, us.updatedAt, us.vk, us.pepper,
            us.kekSpec, us.salt, entries, us.profile, us.passwordKek, us.writerDeviceId,
        )
        val newProfile = us.profile.copy(devices = devices, removedDevices = removedDevices)
        val (file, newSession) = rewriteUserProfile(
            workSession, newProfile, DeviceIdentity.deviceId(), DeviceIdentity.privateKey(), now,
        )

        // The rewritten file is re-parsed and opened with vk before it overwrites the stored one.
        // A file that cannot be read back is never written.
        val verified = runCatching {
            val f = parseUserFile(file)
            f != null && openProfile(f, us.vk) != null
        }.getOrDefault(false)
        if (!verified) return RevokeResult.FAILED
        if (!writeText(userFilePath(), file)) return RevokeResult.FAILED

        // Local state, the trust entry and the remote file change only after the new user file is
        // written.
        if (haveSession) userSession = newSession
        TrustStore.remove(deviceId)
        bumpIdentity()
        // Remove the revoked device's remote file.
        WebdavJoin.deleteDeviceFile(deviceId)
        SyncManager.noteLocalChange()
        return RevokeResult.OK
    }

    /** Rename the account. Without a user session the name is kept pending for [flushPendingProfileName]. */
    fun setProfileDisplayName(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        // The account name and registry change even when the profile rewrite below is skipped or
        // its write fails.
        SettingsStore.update { it.accountName = trimmed }
        syncRegistryName(trimmed)
        val us = userSession ?: run {
            // No user session yet: keep the name pending.
            SettingsStore.update { it.pendingProfileName = trimmed }
            flushUiState()
            return
        }
        // An unchanged name clears the pending name without rewriting the user file.
        if (us.profile.displayName == trimmed) {
            SettingsStore.update { it.pendingProfileName = "" }
            flushUiState()
            return
        }
        val (file, newSession) = rewriteUserProfile(
            us, us.profile.copy(displayName = trimmed),
            DeviceIdentity.deviceId(), DeviceIdentity.privateKey(),
        )
        if (writeText(userFilePath(), file)) {
            userSession = newSession
            SettingsStore.update { it.pendingProfileName = "" }
            SyncManager.noteLocalChange()
        }
        flushUiState()
    }

    /** Rename this account's entry in the account registry. */
    private fun syncRegistryName(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        val code = DataDir.accountCode ?: return
        AccountRegistry.rename(code, trimmed)
    }

    /**
     * Persist a profile name that was set while no user session was open. Does nothing until
     * [userSession] is set.
     */
    fun flushPendingProfileName() {
        val trimmed = SettingsStore.current.pendingProfileName.trim()
        if (trimmed.isEmpty()) return
        // The pending name stays stored until a user session exists.
        val us = userSession ?: return
        SettingsStore.update { it.accountName = trimmed }
        syncRegistryName(trimmed)
        if (us.profile.displayName == trimmed) {
            SettingsStore.update { it.pendingProfileName = "" }
            flushUiState()
            return
        }
        val (file, newSession) = rewriteUserProfile(
            us, us.profile.copy(displayName = trimmed),
            DeviceIdentity.deviceId(), DeviceIdentity.privateKey(),
        )
        if (writeText(userFilePath(), file)) {
            userSession = newSession
            SettingsStore.update { it.pendingProfileName = "" }
            SyncManager.noteLocalChange()
        }
        flushUiState()
    }
}
