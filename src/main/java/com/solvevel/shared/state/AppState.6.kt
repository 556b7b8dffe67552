package com.solvevel.shared.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.PinUnlock
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.deviceEntry
import com.solvevel.shared.crypto.openUserWithDevice
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.crypto.unwrapVkWithDevice
import com.solvevel.shared.crypto.withEntry
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.ui.biometricAvailable
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.util.perfLog
import com.solvevel.shared.vault.Vault
import kotlin.ranges.coerceAtLeast

object AppState {
    private var dialogFlowPin = false

    private var session: VaultSession? = null

    var unlockedOnceInProcess: Boolean by mutableStateOf(false)
        private set

    /** 冷启动（进程刚起、尚未真正解过锁）= true。 */
    val isColdStartUnlock: Boolean
        get() = !unlockedOnceInProcess

    var pinConfigured: Boolean by mutableStateOf(false)
        private set

    var pinLength: Int by mutableStateOf(0)
        private set

    var pinPromptPending: Boolean by mutableStateOf(false)
        private set

    /** 引导流程中设置 PIN 时为 true，设完后接着提示生物识别。 */
    var setupFlowPin: Boolean by mutableStateOf(false)
        internal set

    var biometricPromptPending: Boolean by mutableStateOf(false)
        private set

    var setupFlowBiometric: Boolean by mutableStateOf(false)
        private set

    private fun unlockWithDeviceKeyInner(): UnlockResult {
        val total0 = nowMillis()
        // The user file takes precedence. The cached vault key is tried only when no user file
        // exists.
        if (hasUserFile()) {
            val result = unlockWithUserFileDevice()
            if (result.ok) perfLog("unlock(用户文件/设备密钥): 合计 ${nowMillis() - total0}ms")
            return result
        }
        val cached = secureGet("vault_key")
        if (cached != null) {
            val cachedVk = b64ToBytes(cached)
            if (cachedVk != null) {
                val vaultText = readText(vaultFilePath())
                    ?: return UnlockResult(false, message = "库文件缺失")
                val parsed = parseVaultFile(vaultText)
                    ?: return UnlockResult(false, message = "这不是当前版本的库文件（需要 PMV2）")

                // 缓存的密钥解不开时，改用本机设备槽解出 VK。
                val vk = (if (decryptBody(parsed, cachedVk) == null) {
                    // A cached key that cannot decrypt the body is replaced by the VK unwrapped
                    // from this device's slot with the device private key.
                    unwrapVkWithDevice(parsed, DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
                } else {
                    cachedVk
                }) ?: return UnlockResult(false, true, "密钥已失效，请用账户密码解锁")
                val body = decryptBody(parsed, vk) ?: return UnlockResult(false, true, "解密失败")
                var entries = parsed.entries
                // 钥匙环里还没有本机的设备槽时补上。
                if (entries.none { it.type == 1 && it.id == DeviceIdentity.deviceId() }) {
                    entries = withEntry(entries, deviceEntry(vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey()))
                }
                vault = jsonCodec.decodeFromString(Vault.serializer(), body)
                session = VaultSession(vk, parsed.kekSpec, parsed.salt, entries)
                clearAuthFailures()
                // Re-caches the VK that actually worked, so the next unlock succeeds on the first
                // try.
                cacheVaultKey(vk)
                unlockChoiceRequired = false
                perfLog("unlock(设备密钥): 合计 ${nowMillis() - total0}ms")
                markUnlocked()
                return UnlockResult(true)
            }
        }

        // 未缓存本机密钥：不能本地解密。
        return UnlockResult(false, true, "本机未缓存密钥，请用账户密码解锁一次")
    }

    private fun unlockWithUserFileDevice(): UnlockResult {
        val parsed = parseUserFile(readText(userFilePath())
            ?: return UnlockResult(false, message = "用户文件缺失"))
            ?: return UnlockResult(false, message = "这不是当前版本的身份文件（需要 PMU1）")
        val opened = openUserWithDevice(parsed, DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
            ?: return UnlockResult(false, true, "本机密钥已失效，请用账户密码解锁")
        return finishUserUnlock(parsed, opened)
    }

    /**
     * Sets unlockedOnceInProcess, which makes isColdStartUnlock false for the rest of the process.
     * Nothing here sets it back.
     */
    private fun markUnlocked() {
        status = AppStatus.UNLOCKED
        unlockedOnceInProcess = true
        flushPendingProfileName()
        flushPendingProfileAvatar()
        flushUiState()
    }

    fun markDialogFlow() { dialogFlowPin = true }
    fun markSetupFlow() { setupFlowPin = true }

    /** 首次引导总步数：有生物识别为 5 步，否则 4 步；登录流程少一步。 */
    val oobeTotalSteps: Int
        get() {
            val total = if (biometricAvailable()) 5 else 4
            // Example: with biometrics there are 5 steps, or 4 in the login flow. Without
            // biometrics there are 4, or 3 in the login flow. The floor of 1 keeps the count
            // positive.
            return if (oobeLoginFlow) (total - 1).coerceAtLeast(1) else total
        }

    private fun finishPinStep() {
        // Read before the flags are cleared below. Otherwise the follow-up biometric prompt would
        // never show.
        val fromFlow = setupFlowPin || dialogFlowPin
        pinPromptPending = false
        setupFlowPin = false
        dialogFlowPin = false
        if (fromFlow && biometricAvailable()) {
            setupFlowBiometric = true
            biometricPromptPending = true
        }
        // A step above 0 means account setup is in progress. The PIN step then hands control on to
        // the next setup step.
        if (accountSetupStep > 0) {
            advanceAccountSetup()
        }
    }

    fun dismissPinPrompt() { finishPinStep() }

    /**
     * Recurses past steps that need no prompt. Example: total 3, step 1, PIN already set: step 2
     * is skipped, step 3 equals the total, so the biometric prompt shows. Going past the total
     * ends the setup.
     */
    private fun advanceAccountSetup() {
        val next = accountSetupStep + 1
        if (next > accountSetupTotal) {
            finishAccountSetup()
            return
        }
        accountSetupStep = next
        if (next == accountSetupTotal && biometricAvailable()) {
            setupFlowBiometric = true
            biometricPromptPending = true
            return
        }
        if (!pinConfigured) {
            requestPinPrompt()
            return
        }
        // PIN 已设置，跳过这一步。
        advanceAccountSetup()
    }

    /**
     * Closing the biometric prompt during account setup ends the setup, since it is the last step.
     */
    fun dismissBiometricPrompt() {
        biometricPromptPending = false
        setupFlowBiometric = false
        if (accountSetupStep > 0) {
            finishAccountSetup()
            return
        }
        flushUiState()
    }

    fun setPin(pin: String): PinResult {
        // A PIN can only be set while unlocked, because it wraps the session's VK.
        val vk = session?.vk ?: return PinResult(false, "请先解锁")
        if (!PinUnlock.looksLikePin(pin)) return PinResult(false, "PIN 只能是 6-16 位数字")
        val (salt, wrapped) = PinUnlock.wrap(pin, vk)
        if (salt.isEmpty() || wrapped.isEmpty()) return PinResult(false, "加密失败，请重试")
        // pinConfigured is set only after all three values are stored. The chain stops at the
        // first failed write.
        if (!securePut("pin_salt", salt) || !securePut("pin_wrapped", wrapped) ||
            !securePut("pin_len", pin.length.toString())
        ) {
            return PinResult(false, "本机安全存储写入失败，PIN 无法启用")
        }
        pinConfigured = true
        pinLength = pin.length
        SettingsStore.update { it.pinFailCount = 0 }
        finishPinStep()
        flushUiState()
        return PinResult(true)
    }

    /** 关闭 PIN 解锁并清零失败计数。 */
    fun removePin(): Boolean {
        secureRemove("pin_salt")
        secureRemove("pin_wrapped")
        secureRemove("pin_len")
        SettingsStore.update { it.pinFailCount = 0 }
        pinConfigured = false
        pinLength = 0
        flushUiState()
        return true
    }

    /** PIN 剩余可试次数。 */
    fun pinAttemptsLeft(): Int {
        val used = SettingsStore.current.pinFailCount
        // The limit is 5 tries. Example: 3 failures leave 2. The result never drops below 0.
        return (5 - used).coerceAtLeast(0)
    }

    fun unlockWithPin(pin: String): UnlockResult {
        if (!pinConfigured) return UnlockResult(false, true, "本机没有设置 PIN")

        val salt = secureGet("pin_salt")
            ?: return UnlockResult(false, true, "PIN 数据异常，请用账户密码解锁")
        val wrapped = secureGet("pin_wrapped")
            ?: return UnlockResult(false, true, "PIN 数据异常，请用账户密码解锁")
        // Start time, so the log below measures the PIN unwrap.
        val elapsed = nowMillis()
        val vk = PinUnlock.unwrap(pin, salt, wrapped) ?: run {
                // The failure is counted before the limit check, so the fifth wrong PIN is the one
                // that disables PIN unlock.
                val fails = SettingsStore.current.pinFailCount + 1
                SettingsStore.update { it.pinFailCount = fails }
                perfLog("unlock(PIN) 失败: 第 $fails 次 ${nowMillis() - elapsed}ms")
                if (fails >= 5) {
                    // Deletes the salt and wrapped key and resets the counter. Unlocking then
                    // needs the account password.
                    removePin()
                    return UnlockResult(false, true, "PIN 已连错 $fails 次，PIN 解锁已关闭，请用账户密码解锁后可重设")
                }
                return UnlockResult(false, message = "PIN 不正确，还可试 ${5 - fails} 次")
            }
        perfLog("unlock(PIN): KDF ${nowMillis() - elapsed}ms")
        // A correct PIN resets the counter, so only consecutive failures reach the limit.
        SettingsStore.update { it.pinFailCount = 0 }
        return openVaultWithKnownVk(vk)
    }

    private fun openVaultWithKnownVk(vk: ByteArray): UnlockResult {
        val vaultText = readText(vaultFilePath())
            ?: return UnlockResult(false, message = "库文件缺失")
        val parsed = parseVaultFile(vaultText)
            ?: return UnlockResult(false, message = "这不是当前版本的库文件（需要 PMV2）")
        val body = decryptBody(parsed, vk)
            ?: return UnlockResult(ok = false, needPassword = true, message = "密钥已失效，请用账户密码解锁")
        var entries = parsed.entries
        val did = DeviceIdentity.deviceId()
        if (entries.none { it.type == 1 && it.id == did }) {
            entries = withEntry(entries, deviceEntry(vk, did, DeviceIdentity.publicKey()))
        }
        vault = jsonCodec.decodeFromString(Vault.serializer(), body)
        session = VaultSession(vk, parsed.kekSpec, parsed.salt, entries)
        clearAuthFailures()
        cacheVaultKey(vk)
        repairOwnDeviceSlot(vk)
        unlockChoiceRequired = false
        // Records PIN as the last unlock method. The device-key path does not record one.
        SettingsStore.update { it.lastUnlockMethod = "pin" }
        markUnlocked()
        return UnlockResult(ok = true)
    }

}
