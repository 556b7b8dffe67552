package com.solvevel.shared.state

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.UserDeviceRec
import com.solvevel.shared.crypto.UserProfile
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.currentPlatformCode
import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.openUserWithDevice
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.crypto.rewrapWithNewVk
import com.solvevel.shared.crypto.rewriteUserProfile
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.ui.AvatarStore
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.vault.Vault

object AppState {
    private var dialogFlowPin = false
    private var session: VaultSession? = null
    private var userSession: UserSession? = null

    /** Stores the avatar in the user profile, or parks it in settings until a user session is open. */
    fun setProfileAvatar(b64: String) {
        val user = userSession
        if (user == null) {
            // An empty value is never parked, so clearing the avatar without a session leaves any
            // earlier parked avatar in place.
            if (b64.isNotEmpty()) {
                SettingsStore.update { it.pendingProfileAvatar = b64 }
            }
            flushUiState()
            return
        }
        // An unchanged avatar skips the rewrite, the file write and the sync notice.
        if (user.profile.avatar == b64) return
        val (json, updated) = rewriteUserProfile(
            user,
            user.profile.copy(avatar = b64),
            DeviceIdentity.deviceId(),
            DeviceIdentity.privateKey(),
        )
        // The session and the parked value change only after the file write succeeds; on failure
        // the old session stays.
        if (writeText(userFilePath(), json)) {
            userSession = updated
            SettingsStore.update { it.pendingProfileAvatar = "" }
            SyncManager.noteLocalChange()
        }
        flushUiState()
    }

    /** Writes an avatar parked by [setProfileAvatar] into the now open user profile. */
    fun flushPendingProfileAvatar() {
        val pending = SettingsStore.current.pendingProfileAvatar
        if (pending.isEmpty()) return
        // The parked avatar stays in settings until a user session is open.
        val user = userSession ?: return
        // The profile already holds the parked avatar, so only the parked copy is cleared.
        if (user.profile.avatar == pending) {
            SettingsStore.update { it.pendingProfileAvatar = "" }
            flushUiState()
            return
        }
        val (json, updated) = rewriteUserProfile(
            user,
            user.profile.copy(avatar = pending),
            DeviceIdentity.deviceId(),
            DeviceIdentity.privateKey(),
        )
        if (writeText(userFilePath(), json)) {
            userSession = updated
            SettingsStore.update { it.pendingProfileAvatar = "" }
            SyncManager.noteLocalChange()
        }
        flushUiState()
    }

    fun syncAvatarFromProfile() {
        val avatar = userSession?.profile?.avatar
        if (avatar != null && avatar.isNotBlank()) {
            // A malformed base64 avatar is ignored and the current avatar stays.
            val bytes = runCatching { b64ToBytes(avatar) }.getOrNull()
            if (bytes != null) {
                AvatarStore.applyRemote(bytes)
            }
        }
    }

    fun renameThisDevice(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        // The name is saved to settings even when no profile record is patched below.
        SettingsStore.update { it.deviceName = trimmed }
        val deviceId = DeviceIdentity.deviceId()
        val privateKey = DeviceIdentity.privateKey()

        // Returns the profile with this device's record renamed, or null when the device isn't listed.
        fun patched(profile: UserProfile): UserProfile? {
            if (profile.devices.any { it.deviceId == deviceId }) {
                return profile.copy(devices = profile.devices.map { rec ->
                    if (rec.deviceId == deviceId) {
                        UserDeviceRec(
                            rec.deviceId,
                            trimmed,
                            rec.pubKey,
                            rec.addedAt,
                            rec.platform.ifEmpty { currentPlatformCode() },
                        )
                    } else {
                        rec
                    }
                })
            }
            return null
        }

        val user = userSession
        if (user != null) {
            val profile = patched(user.profile)
            if (profile != null) {
                val (json, updated) = rewriteUserProfile(user, profile, deviceId, privateKey)
                if (writeText(userFilePath(), json)) {
                    userSession = updated
                }
                SyncManager.noteLocalChange()
            }
            flushUiState()
            return
        }

        // No open session: open the user file with this device's key and rewrite it directly.
        val file = runCatching { readText(userFilePath())?.let { parseUserFile(it) } }.getOrNull()
        if (file != null) {
            val opened = runCatching { openUserWithDevice(file, deviceId, privateKey) }.getOrNull()
            if (opened != null) {
                val profile = patched(opened.profile)
                if (profile != null) {
                    val json = rewriteUserProfile(opened, profile, deviceId, privateKey).first
                    if (writeText(userFilePath(), json)) {
                        SyncManager.noteLocalChange()
                    }
                    flushUiState()
                    return
                }
            }
        }
    }

    /** Re-wraps the user file under a new vault key, optionally dropping a removed device from the profile. */
    private fun rewrapUserFileWithVk(newVk: ByteArray, kek: ByteArray, removedDeviceId: String?) {
        val user = userSession ?: return
        // The session's pepper is preferred, then the cached one; with neither, nothing is
        // rewritten.
        val pepper = user.pepper ?: cachedPepper() ?: return
        val deviceId = DeviceIdentity.deviceId()
        val profile = if (removedDeviceId == null) {
            user.profile
        } else {
            user.profile.copy(devices = user.profile.devices.filter { it.deviceId != removedDeviceId })
        }
        // The session is rebuilt with the resolved pepper and the filtered profile, while the new
        // key is passed separately.
        val (json, updated) = rewrapWithNewVk(
            UserSession(
                user.userId,
                user.rev,
                user.updatedAt,
                user.vk,
                pepper,
                user.kekSpec,
                user.salt,
                user.entries,
                profile,
                user.passwordKek,
                user.writerDeviceId,
            ),
            newVk,
            "",
            pepper,
            deviceId,
            DeviceIdentity.privateKey(),
            user.kekSpec,
            kek = kek,
        )
        // The rewrapped session is adopted only when the file write succeeds.
        if (writeText(userFilePath(), json)) {
            userSession = updated
        }
    }

    fun exportJson(): String = jsonCodec.encodeToString(Vault.serializer(), getVault())

    /** Snapshot of the current account (code, vault key copy, user session) used to return to it later. */
    private class HomeSnapshot(
        val code: String?,
        private val vk: ByteArray?,
        private val user: UserSession?,
    ) {
        // The registry and data dir both point at the new code before boot runs.
        fun switchTo(code: String) {
            AccountRegistry.setCurrent(code)
            DataDir.accountCode = code
            AppState.boot()
        }

        fun restore() {
            // The registry keeps its current entry when code is null, but the data dir takes the
            // null.
            if (code != null) {
                AccountRegistry.setCurrent(code)
            }
            DataDir.accountCode = code
            // Boot runs first, so the setup and prompt flags reset below are not left as boot set
            // them.
            AppState.boot()
            AppState.setAccountSetupStep(0)
            AppState.setAccountSetupTotal(0)
            AppState.setPinPromptPending(false)
            AppState.setSetupFlowPin(false)
            AppState.dialogFlowPin = false
            AppState.setSetupFlowBiometric(false)
            AppState.setBiometricPromptPending(false)
            val vk = vk
            // The user session comes back only when the saved key still decrypts the vault file.
            if (vk != null && reopenVault(vk)) {
                AppState.userSession = user
            }
            flushUiState()
        }

        private fun reopenVault(v: ByteArray): Boolean {
            // A missing file, unparsable file or failed decryption returns false before any state
            // changes.
            val text = readText(vaultFilePath()) ?: return false
            val file = parseVaultFile(text) ?: return false
            val body = decryptBody(file, v) ?: return false
            AppState.setVault(jsonCodec.decodeFromString(Vault.serializer(), body))
            AppState.session = VaultSession(v, file.kekSpec, file.salt, file.entries)
            AppState.markUnlocked()
            return true
        }

        companion object {
            fun take(): HomeSnapshot {
                val accountCode = DataDir.accountCode
                // The snapshot keeps its own copy, so later changes to the session's key array do
                // not reach it.
                val vk = AppState.getSession()?.vk?.copyOf()
                val user = AppState.getUserSession()
                return HomeSnapshot(accountCode, vk, user)
            }
        }
    }
}
