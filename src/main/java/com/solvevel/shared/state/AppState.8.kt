package com.solvevel.shared.state

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.KekSpec
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.randomBytes
import com.solvevel.shared.crypto.deriveKek
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.randomPepper
import com.solvevel.shared.crypto.changeUserMaster
import com.solvevel.shared.crypto.pepperToCode
import com.solvevel.shared.crypto.rewriteUserProfile
import com.solvevel.shared.crypto.USER_KDF_DEFAULT
import com.solvevel.shared.crypto.repackVault
import com.solvevel.shared.crypto.deviceEntry
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.crypto.unwrapWithMaster
import com.solvevel.shared.crypto.withEntry
import com.solvevel.shared.crypto.passwordEntryWithKek
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.storage.deleteFile
import com.solvevel.shared.storage.deleteDir
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.trustFilePath
import com.solvevel.shared.storage.accountFilePath
import com.solvevel.shared.storage.settingsFilePath
import com.solvevel.shared.storage.prefillFilePath
import com.solvevel.shared.storage.accountDirOf
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.WebdavJoin
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.vault.Vault
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the process-wide session state; every member is shared across screens, so a field left set
 * on one path is still set on the next.
 */
object AppState {
    private var session: VaultSession? = null
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Single-threaded so vault file writes run one after another.
    private val saveDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    private var userSession: UserSession? = null

    private var autoBioAttempted: Boolean = false
    private var dialogFlowPin: Boolean = false

    /**
     * Picks the rotation path from whether a user file exists; the default empty master is passed
     * through unchanged to either path.
     */
    fun rotateLocalVaultKey(master: String = ""): String =
        if (hasUserFile()) rotateUserFileVaultKey(master) else rotateLegacyVaultKey(master)

    /**
     * The device-entry removal runs first and inside runCatching, so any failure there still leads
     * to the full local wipe below.
     */
    private fun performExitToWizard() {
        // Best effort: remove this device from the shared identity before the local wipe.
        runCatching {
            val myId = DeviceIdentity.deviceId()
            // Without a cached user session, one is rebuilt from the user file and the current
            // vault key; any read, parse or open failure skips the removal.
            val u0 = userSession ?: run {
                val vkCur = session?.vk ?: return@run null
                val cur = readText(userFilePath()) ?: return@run null
                val relaxed = runCatching { parseUserFile(cur) }.getOrNull() ?: return@run null
                val opened = runCatching { openProfile(relaxed, vkCur) }.getOrNull() ?: return@run null
                UserSession(
                    relaxed.userId, relaxed.rev, relaxed.updatedAt, vkCur,
                    cachedPepper(), relaxed.kekSpec, relaxed.salt, relaxed.entries,
                    opened, null, myId
                )
            } ?: return@runCatching
            // Drop this device's type-1 entry; nothing to publish if there is none.
            val stripped = u0.entries.filterNot { it.type == 1 && it.id == myId }
            if (stripped.size == u0.entries.size) return@runCatching
            val u2 = UserSession(
                u0.userId, u0.rev, u0.updatedAt, u0.vk, u0.pepper, u0.kekSpec,
                u0.salt, stripped, u0.profile, u0.passwordKek, u0.writerDeviceId
            )
            val prof = u0.profile.copy(devices = u0.profile.devices.filterNot { it.deviceId == myId })
            val (newText, _) = rewriteUserProfile(u2, prof, myId, DeviceIdentity.privateKey())
            // The device file is deleted only after the stripped identity was pushed, so a failed
            // push leaves both in place.
            if (WebdavJoin.pushIdentityNow(newText, u0.vk)) {
                WebdavJoin.deleteDeviceFile(myId)
            }
        }
        // The vault key bytes are zeroed before the reference is dropped.
        session?.vk?.fill(0)
        session = null
        userSession = null
        quickUnlockAvailable = false
        accountSetupStep = 0
        accountSetupTotal = 0
        pinPromptPending = false
        setupFlowPin = false
        dialogFlowPin = false
        setupFlowBiometric = false
        biometricPromptPending = false
        autoBioAttempted = false
        unlockChoiceRequired = false
        deleteFile(vaultFilePath())
        deleteFile(userFilePath())
        deleteFile(trustFilePath())
        deleteFile(accountFilePath())
        removePin()
        secureRemove("vault_key")
        secureRemove("user_pepper")
        secureRemove("master")
        secureRemove("webdav_pass")
        secureRemove("pending_recovery")
        TrustStore.clear()
        clearPurged()
        masterRotatedLocked = false
        SettingsStore.update {
            it.biometricEnabled = false
            it.pinFailCount = 0
            it.deviceDowngraded = false
            it.masterRotatedLocked = false
            it.accountCode = ""
            it.accountFolder = ""
        }
        AccountStore.update { it.created = false; it.accountName = ""; it.userId = "" }
        // Carry the current settings into the wizard prefill, then remove this account's
        // registry entry and directory so it is not opened again.
        DataDir.accountCode?.let { removedCode ->
            readText(settingsFilePath())?.let { writeText(prefillFilePath(), it) }
            deleteDir(accountDirOf(removedCode))
            AccountRegistry.remove(removedCode)
            DataDir.accountCode = AccountRegistry.currentCode()
        }
        if (DataDir.accountCode != null) {
            // Another account exists -> boot into it.
            boot()
        } else {
            // Last account gone -> back to setup.
            SettingsStore.load()
            status = AppStatus.NEED_SETUP
            flushUiState()
        }
        // Incremented on both branches, after boot or the setup status is set.
        accountSwitchSeq++
    }

    /** Clears the re-authentication gate and unlocks if it was pending. */
    fun clearReauthGate() {
        masterRotatedLocked = false
        SettingsStore.update { it.masterRotatedLocked = false; it.deviceDowngraded = false }
        // Only a pending re-authentication unlocks here; other states keep their status.
        if (status == AppStatus.NEED_REAUTH) markUnlocked()
    }

    /** Re-encrypts the vault and writes it on the save dispatcher; optionally notes a local change for sync. */
    fun saveVault(notify: Boolean = true) {
        // Without a session nothing is written and no change is noted for sync.
        val s = session ?: return
        // Encryption and path lookup happen on the caller's thread; only the write is deferred, so
        // its failure is not reported and sync is notified before it finishes.
        val blob = repackVault(s, jsonCodec.encodeToString(Vault.serializer(), vault))
        val path = vaultFilePath()
        ioScope.launch(saveDispatcher) { writeText(path, blob) }
        if (notify) SyncManager.noteLocalChange()
    }

    /** Changes the master password of a user-file account or of a legacy vault-file account. */
    fun changeMaster(oldMaster: String, newMaster: String): Boolean =
        if (hasUserFile()) changeMasterUserFile(oldMaster, newMaster) else changeMasterVaultFile(oldMaster, newMaster)

    private fun rebuildSessionWithMaster(master: String): UserSession? {
        val cur = readText(userFilePath()) ?: return null
        val uf = parseUserFile(cur) ?: return null
        val pepper = secureGet("user_pepper")?.let { b64ToBytes(it) }
        return openUserWithMaster(uf, master, pepper)
    }

    private fun changeMasterUserFile(oldM: String, newM: String): Boolean {
        // New masters shorter than 8 characters are refused before any file is read.
        if (newM.length < 8) return false
        // The cached session is only usable when it carries a pepper.
        val us = userSession?.takeIf { it.pepper != null } ?: rebuildSessionWithMaster(oldM) ?: return false
        val curFile = readText(userFilePath()) ?: return false
        val file = parseUserFile(curFile) ?: return false
        val pepper = us.pepper ?: return false
        // The old master is checked against the file on disk even when the cached session was
        // used.
        if (openUserWithMaster(file, oldM, pepper) == null) return false
        // Failure counters are reset only after the old master was verified.
        clearAuthFailures()
        val myDevId = DeviceIdentity.deviceId()
        val tempSession = UserSession(
            us.userId, us.rev, us.updatedAt, us.vk, pepper,
            us.kekSpec, us.salt, us.entries, userProfileWithTrusted(us.profile),
            null, myDevId
        )
        // A new pepper is wrapped with the new master; it also yields the new recovery code.
        val newPepper = randomPepper()
        val newFile = changeUserMaster(tempSession, newM, newPepper, myDevId, DeviceIdentity.publicKey(), DeviceIdentity.privateKey())
            ?: return false
        val backup = VaultSession(us.vk, tempSession.kekSpec, tempSession.salt, listOf(deviceEntry(us.vk, myDevId, DeviceIdentity.publicKey())))
        // The vault backup is written first; if it fails, the user file is left untouched.
        if (!writeText(vaultFilePath(), repackVault(backup, exportJson()))) return false
        if (!writeText(userFilePath(), newFile)) return false
        markIdentityDirty()
        // In-memory session, pepper and recovery code change only after both writes succeeded.
        session = backup
        val fresh = parseUserFile(newFile)
        // Falls back to the pre-change session if the new file cannot be reopened.
        userSession = fresh?.let { openUserWithMaster(it, newM, newPepper) } ?: tempSession
        cachePepper(newPepper)
        // The recovery code comes from the new pepper, so a code from the old pepper no longer
        // matches.
        pendingRecoveryCode = pepperToCode(newPepper)
        return true
    }

    /** Sets the first master password of a user-file session that has no password entry yet,
     *  reusing the existing pepper. */
    fun setMasterPassword(newMaster: String): Boolean {
        if (newMaster.length < 8) return false
        val session = userSession ?: return false
        // A password entry (type 0) already exists -> nothing to set.
        if (session.entries.any { it.type == 0 }) return false
        val myDevId = DeviceIdentity.deviceId()
        val pepper = session.pepper ?: return false
        val tempSession = UserSession(
            session.userId, session.rev, session.updatedAt, session.vk, pepper,
            USER_KDF_DEFAULT, randomBytes(16), session.entries, userProfileWithTrusted(session.profile), null, myDevId
        )
        // The existing pepper is reused, so no new recovery code is produced.
        val newFile = changeUserMaster(tempSession, newMaster, pepper, myDevId, DeviceIdentity.publicKey(), DeviceIdentity.privateKey())
            ?: return false
        if (!writeText(userFilePath(), newFile)) return false
        markIdentityDirty()
        userSession = parseUserFile(newFile)?.let { openUserWithMaster(it, newMaster, pepper) } ?: tempSession
        cachePepper(pepper)
        return true
    }

    private fun changeMasterVaultFile(oldM: String, newM: String): Boolean {
        if (newM.length < 8) return false
        val s = session ?: return false
        val blob = readText(vaultFilePath()) ?: return false
        val pv = parseVaultFile(blob) ?: return false
        // The old master is verified against the vault file on disk, not the in-memory session.
        if (unwrapWithMaster(pv, oldM) == null) return false
        clearAuthFailures()
        val salt = randomBytes(16)
        val kekAes = deriveKek(newM, salt, KekSpec.DEFAULT)
        val newEntries = withEntry(s.entries, passwordEntryWithKek(s.vk, kekAes))
        val persisted = VaultSession(s.vk, KekSpec.DEFAULT, salt, newEntries, kekAes)
        val json = exportJson()
        val outBlob = repackVault(persisted, json)
        val persisted2 = writeText(vaultFilePath(), outBlob)
        // The session is swapped only when the rewritten vault was stored.
        if (persisted2) session = persisted
        return persisted2
    }
}
