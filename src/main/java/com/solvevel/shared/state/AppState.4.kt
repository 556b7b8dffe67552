package com.solvevel.shared.state

import androidx.compose.runtime.mutableStateOf
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.ParsedUserFile
import com.solvevel.shared.crypto.ParsedVaultFile
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.deviceEntry
import com.solvevel.shared.crypto.ensureDeviceSlot
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.crypto.repackVault
import com.solvevel.shared.crypto.withEntry
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.accountDirOf
import com.solvevel.shared.storage.deleteDir
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.ui.biometricAvailable
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.emptyVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppState {

    private var dialogFlowPin = false
    private var session: VaultSession? = null
    private var userSession: UserSession? = null

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val pendingOnboarding: Boolean
        get() = status == AppStatus.UNLOCKED &&
            AccountRegistry.isPending(DataDir.accountCode)

    val accountSetupSteps: Int
        get() {
            var n = 0
            if (pendingRecoveryForSetup().isNotEmpty()) n++ // 恢复码
            if (!pinConfigured) n++
            if (biometricAvailable()) n++
            return n.coerceAtLeast(1)
        }

    private val accountSetupTotalState = mutableStateOf(0)
    private val accountSetupStepState = mutableStateOf(0)
    var accountSetupTotal: Int
        get() = accountSetupTotalState.value
        private set(v) { accountSetupTotalState.value = v }

    fun beginAccountSetup() {
        // A flow already in progress is not restarted.
        if (accountSetupStep > 0) return
        val hasRecovery = pendingRecoveryForSetup().isNotEmpty()
        accountSetupTotal = accountSetupSteps
        accountSetupStep = 1
        // With a recovery code pending, the flow waits here until confirmStashedRecovery advances
        // it. Otherwise it starts at the PIN, then biometrics, or finishes at once.
        if (!hasRecovery) {
            if (!pinConfigured) {
                requestPinPrompt()
            } else if (biometricAvailable()) {
                setSetupFlowBiometric(true)
                setBiometricPromptPending(true)
            } else {
                finishAccountSetup()
            }
        }
        flushUiState()
    }

    fun pendingRecoveryForSetup(): String {
        // The stashed code is hidden while the app is not unlocked.
        if (status != AppStatus.UNLOCKED) return ""
        return secureGet("pending_recovery") ?: ""
    }

    fun confirmStashedRecovery() {
        if (accountSetupStep > 0) advanceAccountSetup()
        flushUiState()
    }

    fun finishAccountSetup() {
        DataDir.accountCode?.let { AccountRegistry.markInitialized(it) }
        secureRemove("pending_recovery")
        setSetupFlowPin(false)
        dialogFlowPin = false
        setSetupFlowBiometric(false)
        setBiometricPromptPending(false)
        accountSetupStep = 0
        accountSetupTotal = 0
        flushUiState()
    }

    var accountSetupStep: Int
        get() = accountSetupStepState.value
        private set(v) { accountSetupStepState.value = v }

    fun markAccountSetupStep(step: Int) {
        accountSetupStep = step
    }

    private fun stashPendingRecovery(code: String) {
        if (code.isBlank()) return
        // The code leaves UI state and is kept only in secure storage. A failed write is ignored.
        setPendingRecoveryCode("")
        runCatching { securePut("pending_recovery", code) }
    }

    private fun rollbackNewAccount(code: String, prev: String?) {
        if (DataDir.accountCode == code) {
            // These secure keys belong to the current account, so they are removed only when the
            // failed account is the current one.
            listOf("master", "webdav_pass", "vault_key", "user_pepper", "pin_salt", "pin_wrapped", "pin_len")
                .forEach { secureRemove(it) }
        }
        deleteDir(accountDirOf(code))
        AccountRegistry.remove(code)
        // Fall back to the previous account, or to the registry's current account when there was
        // none, then boot again.
        DataDir.accountCode = prev ?: AccountRegistry.currentCode()
        boot()
    }

    /** 新建账户（异步）。 */
    fun createAccountAsync(
        displayName: String,
        master: String,
        webdav: Triple<String, String, String>?,
        allowInsecure: Boolean = false,
        onDone: (String?) -> Unit = {},
    ) {
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        if (status != AppStatus.UNLOCKED) {
            onDone("软件已锁定，请重新打开添加账户")
            return
        }
        // Set before the launch so a second call is rejected at once. The finally block clears it
        // even when the operation throws.
        busy = true
        setAccountOpBusy(true)
        ioScope.launch(Dispatchers.Default) {
            val err = try {
                createAccountSuspend(displayName, master, webdav, allowInsecure)
            } finally {
                busy = false
                setAccountOpBusy(false)
            }
            withContext(Dispatchers.Main) { onDone(err) }
        }
    }

    /** 登录/切换账户：异步，执行体在 ioScope。 */
    fun loginAccountAsync(
        url: String,
        user: String,
        pass: String,
        accountCode: String,
        master: String,
        allowInsecure: Boolean = false,
        onDone: (String?) -> Unit = {},
    ) {
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        // Login is allowed while locked, but account creation only while unlocked.
        if (status != AppStatus.UNLOCKED && status != AppStatus.LOCKED) {
            onDone("软件已锁定，请重新打开添加账户")
            return
        }
        busy = true
        setAccountOpBusy(true)
        ioScope.launch(Dispatchers.Default) {
            val err = try {
                loginAccountSuspend(url, user, pass, accountCode, master, allowInsecure)
            } finally {
                busy = false
                setAccountOpBusy(false)
            }
            withContext(Dispatchers.Main) { onDone(err) }
        }
    }

    fun adoptIdentity(session: UserSession) {
        userSession = session
        session.pepper?.let { cachePepper(it) }
        TrustStore.syncFromProfile(session.profile.devices)
        flushPendingProfileAvatar()
        syncAvatarFromProfile()
        AccountStore.update {
            it.created = true
            if (it.accountName.isBlank()) it.accountName = session.profile.displayName
        }
        SettingsStore.update {
            if (session.profile.displayName.isNotBlank()) it.accountName = session.profile.displayName
            if (session.profile.accountCode.isNotBlank()) it.accountCode = session.profile.accountCode
            if (it.accountFolder.isBlank()) it.accountFolder = session.profile.accountCode
        }
        syncRegistryName(session.profile.displayName)
        flushPendingProfileName()
        bumpIdentity()
        flushUiState()
    }

    fun adoptCloudIdentity(
        parsed: ParsedUserFile,
        opened: UserSession,
        master: String,
        pepper: ByteArray?,
        stayLocked: Boolean = false,
    ): String? {
        // 用给定密钥解密库文件正文，失败时返回 null
        fun decodeWith(file: ParsedVaultFile?, key: ByteArray?): Vault? {
            if (file == null || key == null) return null
            val body = decryptBody(file, key) ?: return null
            return runCatching { jsonCodec.decodeFromString(Vault.serializer(), body) }.getOrNull()
        }

        val deviceId = DeviceIdentity.deviceId()
        val publicKey = DeviceIdentity.publicKey()
        val slot = ensureDeviceSlot(
            parsed, opened, deviceId, publicKey, DeviceIdentity.privateKey(),
            SettingsStore.current.deviceName,
        )
        val slotUser = slot?.second ?: opened
        val text = slot?.first ?: return "写入用户文件失败"
        // The user file is written before any in-memory state changes, so a failed write returns
        // with the previous identity still in place.
        if (!writeText(userFilePath(), text)) return "写入用户文件失败"
        // Reopen the text that was just written so the session matches the file on disk. If
        // parsing or opening fails, the session from the slot step is used.
        val us = parseUserFile(text)?.let { openUserWithMaster(it, master, pepper) } ?: slotUser
        userSession = us
        (us.pepper ?: pepper)?.let { cachePepper(it) }
        cacheVaultKey(us.vk)
        TrustStore.syncFromProfile(us.profile.devices)
        syncAvatarFromProfile()

        // Copy the current vault key before the session is replaced. It is used to open a vault
        // file that the new key cannot read, and to detect a key change before the PIN is removed.
        val oldVk = session?.vk?.copyOf()
        val vaultFile = readText(vaultFilePath())?.let { parseVaultFile(it) }
        val fromNewKey = decodeWith(vaultFile, us.vk)
        val fromOldKey = if (fromNewKey == null) decodeWith(vaultFile, oldVk) else null
        val vault = fromNewKey ?: fromOldKey
        // 仅能用旧密钥解开时，需要用新密钥重新写入库文件
        val migrated = fromNewKey == null && fromOldKey != null
        if (vaultFile != null && vault != null) {
            // A type 1 entry with this device's id is added only when missing, so adopting an
            // identity again adds no duplicate.
            val entries = if (vaultFile.entries.any { it.type == 1 && it.id == deviceId }) {
                vaultFile.entries
            } else {
                withEntry(vaultFile.entries, deviceEntry(us.vk, deviceId, publicKey))
            }
            val next = VaultSession(us.vk, vaultFile.kekSpec, vaultFile.salt, entries)
            if (migrated && !writeText(
                    vaultFilePath(),
                    repackVault(next, jsonCodec.encodeToString(Vault.serializer(), vault)),
                )
            ) {
                return "写入库文件失败"
            }
            session = next
            setVault(vault)
        } else {
            val next = VaultSession(us.vk, us.kekSpec, us.salt, listOf(deviceEntry(us.vk, deviceId, publicKey)))
            if (!writeText(
                    vaultFilePath(),
                    repackVault(next, jsonCodec.encodeToString(Vault.serializer(), emptyVault())),
                )
            ) {
                return "写入库文件失败"
            }
            session = next
            setVault(emptyVault())
        }

        AccountStore.update {
            it.created = true
            it.userId = us.userId
            if (it.accountName.isBlank()) it.accountName = us.profile.displayName
        }
        SettingsStore.update { s ->
            s.deviceDowngraded = false
            s.masterRotatedLocked = false
            if (us.profile.displayName.isNotBlank()) s.accountName = us.profile.displayName
            if (us.profile.accountCode.isNotBlank()) s.accountCode = us.profile.accountCode
        }
        syncRegistryName(us.profile.displayName)
        // The PIN is cleared only when a previous vault key existed and differs from the new one.
        if (oldVk != null && !oldVk.contentEquals(us.vk)) {
            removePin()
        }
        noteIdentitySalt(us.salt)
        setMasterRotatedLocked(false)
        if (!stayLocked) {
            markUnlocked()
        }
        return null
    }

    fun adoptRotatedIdentity(parsed: ParsedUserFile, us: UserSession): Boolean {
        val current = session ?: return false
        val deviceId = DeviceIdentity.deviceId()
        val publicKey = DeviceIdentity.publicKey()
        val slot = ensureDeviceSlot(
            parsed, us, deviceId, publicKey, DeviceIdentity.privateKey(),
            SettingsStore.current.deviceName,
        )
        val next = slot?.second ?: us
        // The user file is rewritten only when ensureDeviceSlot returned new text. Otherwise the
        // given session is used as is.
        if (slot != null && !writeText(userFilePath(), slot.first)) return false
        userSession = next
        next.pepper?.let { cachePepper(it) }
        TrustStore.syncFromProfile(next.profile.devices)
        // The existing kekSpec and salt are kept. The entry list is replaced by a single entry for
        // this device under the new key.
        val rotated = VaultSession(
            next.vk, current.kekSpec, current.salt,
            listOf(deviceEntry(next.vk, deviceId, publicKey)),
        )
        // The vault is written before the session is swapped, so a failed write leaves the old
        // session open.
        if (!writeText(vaultFilePath(), repackVault(rotated, exportJson()))) return false
        session = rotated
        cacheVaultKey(next.vk)
        return true
    }

    fun unlockWithMaster(master: String): UnlockResult {
        if (hasUserFile()) {
            return unlockWithUserFileMaster(master)
        }
        return unlockWithVaultFile(master)
    }
}
