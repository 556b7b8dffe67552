/*
 * Holds the whole app's state in one object that Compose observes, and moves it through its
 * lifecycle. boot picks the current account and sets status. The unlock paths (master password
 * through the user file or a legacy vault file, device key, PIN) decrypt into session, userSession
 * and vault; lock, switching accounts and leaving to the wizard wipe those again. Every vault edit
 * replaces the immutable vault value and then calls saveVault, which re-encrypts it and queues the
 * write on a single-thread dispatcher. Creating or logging into another account boots into its
 * directory through HomeSnapshot, then boots back and reopens the previous vault with a saved key
 * copy.
 */
package com.solvevel.shared.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.crypto.ParsedUserFile
import com.solvevel.shared.crypto.UserDeviceRec
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.storage.fileExists
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.emptyVault
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.KekSpec
import com.solvevel.shared.crypto.passwordPolicyError
import com.solvevel.shared.crypto.codeToPepper
import com.solvevel.shared.crypto.openUserWithRecovery
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.randomPepper
import com.solvevel.shared.crypto.changeUserMaster
import com.solvevel.shared.crypto.deviceSlotPepper
import com.solvevel.shared.crypto.pepperToCode
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.crypto.rebuildVaultFile
import com.solvevel.shared.crypto.deviceEntry
import com.solvevel.shared.crypto.passwordEntry
import com.solvevel.shared.crypto.repackVault
import com.solvevel.shared.crypto.randomBytes
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticPref
import com.solvevel.shared.design.parseHexColor
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.sync.randomAccountCode
import com.solvevel.shared.ui.platformDeviceModel
import com.solvevel.shared.ui.isDesktopPlatform
import com.solvevel.shared.util.ErrorLog
import java.io.IOException
import com.solvevel.shared.crypto.createUserFile
import com.solvevel.shared.crypto.passwordEntryWithKek
import com.solvevel.shared.storage.AccountEntry
import com.solvevel.shared.storage.accountDirOf
import com.solvevel.shared.storage.bytesToB64
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.storage.deleteDir
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.webdavListAccounts
import com.solvevel.shared.sync.isAccountCode
import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.crypto.ParsedVaultFile
import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.ensureDeviceSlot
import com.solvevel.shared.crypto.withEntry
import com.solvevel.shared.ui.biometricAvailable
import kotlinx.coroutines.withContext
import com.solvevel.shared.crypto.UserProfile
import com.solvevel.shared.crypto.b64Encode
import com.solvevel.shared.crypto.currentPlatformCode
import com.solvevel.shared.crypto.randomUserId
import com.solvevel.shared.crypto.unwrapWithMaster
import com.solvevel.shared.crypto.USER_KDF_DEFAULT
import com.solvevel.shared.util.perfLog
import com.solvevel.shared.crypto.PinUnlock
import com.solvevel.shared.crypto.openUserWithDevice
import com.solvevel.shared.crypto.unwrapVkWithDevice
import com.solvevel.shared.sync.WebdavJoin
import com.solvevel.shared.sync.platformItemBoxes
import com.solvevel.shared.crypto.deriveKek
import com.solvevel.shared.crypto.rewriteUserProfile
import com.solvevel.shared.storage.deleteFile
import com.solvevel.shared.storage.trustFilePath
import com.solvevel.shared.storage.accountFilePath
import com.solvevel.shared.storage.settingsFilePath
import com.solvevel.shared.storage.prefillFilePath
import com.solvevel.shared.crypto.rewrapWithNewVk
import com.solvevel.shared.util.uuid
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.PwStamp
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.crypto.RemovedDevice
import com.solvevel.shared.storage.dataDir
import com.solvevel.shared.storage.joinPath
import com.solvevel.shared.storage.purgedFilePath
import com.solvevel.shared.vault.mergeItem
import com.solvevel.shared.vault.mergeVaults
import com.solvevel.shared.vault.purgeTombstones
import com.solvevel.shared.ui.AvatarStore
import com.solvevel.shared.crypto.ENTRY_DEVICE
import com.solvevel.shared.crypto.USER_ENTRY_DEVICE
import com.solvevel.shared.crypto.USER_ENTRY_PASSWORD
import com.solvevel.shared.design.OOBE_STEP_COUNT
import com.solvevel.shared.design.OOBE_STEP_WITH_BIOMETRIC
import com.solvevel.shared.vault.MAX_PW_HISTORY
import com.solvevel.shared.vault.TOMBSTONE_KEEP_MS
import com.solvevel.shared.vault.VAULT_SCHEMA_ITEMS

/**
 * 应用全局状态：进程内单例 object，用 Compose 的可观察状态（mutableStateOf）驱动重组。
 *
 * 职责：开机恢复账户选择 → 创建/解锁/锁定会话 → 持有解了密的库 → 密钥轮转。
 *
 * A process-wide singleton. Fields backed by mutableStateOf drive Compose recomposition, and the
 * plain vars do not.
 */
object AppState {
    /**
     * Ten minutes, or 600,000 ms. registerAuthFailure restarts the failure count at 1 when the
     * previous cooldown ended longer ago than this.
     */
    private const val FAIL_STREAK_RESET_MS = 10 * 60 * 1000L

    // 每次启动只自动尝试一次系统 PIN/生物识别。
    private var autoBioAttempted: Boolean = false
    // 真正冷启（首次 boot）才做账户折叠。
    private var coldBootDone: Boolean = false
    // 对话框里发起的 PIN 流程标记。
    private var dialogFlowPin: Boolean = false
    /** 当前打开的模态对话框数量 */
    private var modalCount: Int = 0
    /** The data dir [purgedMap] was loaded from. */
    private var purgedDir: String? = null

    // 当前解开的库会话（含库密钥 vk）。
    // 会话（VK 在内存）
    var session: VaultSession? = null
        /**
         * Only this object assigns the vault session. boot, lock and performExitToWizard zero-fill
         * its vk bytes before they drop it, so any holder of the same array sees zeros afterwards.
         */
        private set
    // 当前账户身份会话（解锁后在内存里）。
    var userSession: UserSession? = null
        /**
         * Null while locked. The legacy vault-file unlock and the PIN unlock leave it null, so
         * code that needs the profile falls back to opening the user file with session.vk.
         */
        private set

    // 后台作用域：耗时的密钥运算不占主线程。
    val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only boot, markUnlocked, lock, applyMasterRotated and performExitToWizard assign it.
     * UNLOCKED is set only through markUnlocked, and NEED_REAUTH comes from the persisted rotation
     * lock.
     */
    var status: AppStatus by mutableStateOf(AppStatus.LOCKED); private set
    /**
     * Replaced wholesale with copies, never mutated in place. Each editing method assigns a new
     * value and then calls saveVault. lock and boot reset it to an empty vault.
     */
    var vault: Vault by mutableStateOf(emptyVault()); private set
    /** Recovery code awaiting confirmation; cleared by [confirmRecoveryCode]. */
    var pendingRecoveryCode: String by mutableStateOf(""); private set
    /**
     * Incremented after switchAccount boots the new account and at the end of performExitToWizard.
     * Screens can key on it to drop state that belongs to the previous account.
     */
    var accountSwitchSeq: Int by mutableStateOf(0); private set
    /** Bumped by [bumpIdentity] so screens that read the userSession cache re-read it. */
    var identityGen: Int by mutableStateOf(0); private set
    /**
     * getProfileDevices reads identityGen, so bumping it makes every composable that called
     * getProfileDevices run again and re-read the identity.
     */
    fun bumpIdentity() { identityGen++; flushUiState() }
    /**
     * Mirrored in SettingsStore so that it survives a restart; boot copies it back. While it is
     * true, boot sets NEED_REAUTH instead of LOCKED. adoptCloudIdentity, clearReauthGate and
     * performExitToWizard clear it.
     */
    var masterRotatedLocked: Boolean by mutableStateOf(false); private set
    /**
     * Only markUnlocked writes it, setting it to true. isColdStartUnlock reports its negation, so
     * it stays true until the first successful unlock in this process.
     */
    private var unlockedOnceInProcess: Boolean by mutableStateOf(false)
    /**
     * The first of two phases. markMasterRotated only notes the rotation here; applyMasterRotated
     * later turns it into the persisted masterRotatedLocked and locks the app.
     */
    var pendingMasterRotated: Boolean by mutableStateOf(false); private set
    /**
     * Set by applyMasterRotated together with the NEED_REAUTH status; the dismiss function below
     * only writes and flushes when the notice is showing.
     */
    var masterChangedNotice: Boolean by mutableStateOf(false); private set
    fun dismissMasterChangedNotice() { if (masterChangedNotice) { masterChangedNotice = false; flushUiState() } }
    /**
     * Set by markKicked, kickNotice and demoteToLocal when notify is true.
     */
    var demotedNotice: Boolean by mutableStateOf(false); private set
    fun dismissDemotedNotice() { if (demotedNotice) { demotedNotice = false; flushUiState() } }
    /**
     * boot derives it only from whether "vault_key" exists in secure storage, not from whether
     * that key still decrypts. cacheVaultKey sets it; clearQuickUnlock and performExitToWizard
     * clear it.
     */
    var quickUnlockAvailable: Boolean by mutableStateOf(false); private set
    /** True while an async unlock/setup operation runs; further requests are ignored meanwhile. */
    var busy: Boolean by mutableStateOf(false); internal set
    /** Whether the last vault save committed. */
    var lastSaveOk by mutableStateOf(true)
    /** Single-thread persistence dispatcher. */
    // Single-threaded so vault file writes run one after another.
    val saveDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * Zero when no post-creation account setup runs. beginAccountSetup sets it from
     * accountSetupSteps; finishAccountSetup, lock and HomeSnapshot.restore reset it to 0.
     */
    var accountSetupTotal: Int by mutableStateOf(0)
        private set
    /**
     * 1-based index into accountSetupTotal; 0 means idle. advanceAccountSetup moves it forward and
     * finishes the flow once it would pass the total.
     */
    var accountSetupStep: Int by mutableStateOf(0)
        private set

    var addAccountDialogOpen: Boolean by mutableStateOf(false)

    /**
     * Set and cleared together with busy by createAccountAsync and loginAccountAsync, so the UI
     * can tell an account operation from other busy work.
     */
    var accountOpBusy: Boolean by mutableStateOf(false)

    /** OOBE 登录流程标记 */
    var oobeLoginFlow: Boolean by mutableStateOf(false)
    /**
     * At boot it is true only when both "pin_salt" and "pin_wrapped" are in secure storage. setPin
     * and removePin keep it current afterwards.
     */
    var pinConfigured: Boolean by mutableStateOf(false)
    /**
     * From "pin_len" in secure storage, clamped into PinUnlock.MIN_LEN..MAX_LEN. A missing or
     * non-numeric value such as "abc" becomes 0.
     */
    var pinLength: Int by mutableStateOf(0)
    /**
     * Only requestPinPrompt sets it, and only while no PIN is configured. finishPinStep clears it,
     * so dismissing the prompt and setting a PIN end the same way.
     */
    var pinPromptPending: Boolean by mutableStateOf(false)
    /** 引导流程中设置 PIN 时为 true，设完后接着提示生物识别。 */
    var setupFlowPin: Boolean by mutableStateOf(false)
    /**
     * Raised when a PIN step from the setup or dialog flow finishes and biometrics are available,
     * and when account setup reaches its last step. dismissBiometricPrompt clears it.
     */
    var biometricPromptPending: Boolean by mutableStateOf(false)
    var setupFlowBiometric: Boolean by mutableStateOf(false)
    /** 加入账户后要求验证账户密码；验证通过或跳过后关闭 */
    var joinMasterGate: Boolean by mutableStateOf(false)
    /** 本机找不到可用于验证的账户密码槽 */
    var joinMasterUnverifiable: Boolean by mutableStateOf(false)
    /** 手动锁定后要求用户选择解锁方式 */
    var unlockChoiceRequired: Boolean by mutableStateOf(false)
    /** 搜索命中后打开的令牌路由："tab" = 令牌页；null = 打开的不是令牌。 */
    var tokenRoute: String? by mutableStateOf(null)


    /** 最近一次用户操作的时间戳 */
    private var lastActivityMs: Long = nowMillis()

    /** The purge tombstones: item id → when it was purged. */
    private var purgedMap: MutableMap<String, Long> = LinkedHashMap()
    /**
     * Codec for the purge ledger file: a JSON object from item id to purge time in epoch
     * milliseconds.
     */
    private val mapCodec: KSerializer<Map<String, Long>> = MapSerializer(String.serializer(), Long.serializer())

    /**
     * Many paths branch on this. With a user file they use the identity-file flows; without one
     * they fall back to the legacy flows that use only the vault file.
     */
    fun hasUserFile(): Boolean = fileExists(userFilePath())
    /**
     * A read error and a missing file both give null.
     */
    fun userFileText(): String? =
        runCatching { readText(userFilePath()) }.getOrNull()
    /** True when the loaded user session has a master-password slot (type 0); assumed true when
     *  no user session is loaded. */
    fun hasMasterSlot(): Boolean = userSession?.entries?.any { it.type == USER_ENTRY_PASSWORD } ?: true
    /**
     * Whether the master password can be verified: requires a user file and a master slot
     * (type 0), taken from the loaded [userSession] or else from the parsed user file.
     * An unreadable or unparseable file counts as not verifiable.
     */
    fun canVerifyMaster(): Boolean {
        // Without a user file nothing can be verified. A loaded session answers directly;
        // otherwise the file on disk is parsed, and any read or parse failure counts as not
        // verifiable.
        if (!hasUserFile()) return false
        userSession?.let { return it.entries.any { e -> e.type == USER_ENTRY_PASSWORD } }
        val pf: ParsedUserFile = runCatching {
            readText(userFilePath())?.let { parseUserFile(it) }
        }.getOrNull() ?: return false
        // Verifiable iff the file holds a master slot.
        return pf.entries.any { e -> e.type == USER_ENTRY_PASSWORD }
    }

    /** The decrypted profile devices. Empty if locked/undecryptable. */
    fun getProfileDevices(): List<UserDeviceRec> {
        // Read so callers recompose when the identity changes.
        identityGen
        // A loaded identity answers directly. Otherwise the profile is decrypted from the user
        // file with the vault key, which needs an open vault session; when locked the result is
        // empty.
        userSession?.profile?.devices?.let { return it }
        val vk = session?.vk ?: return emptyList()
        val pf = runCatching { readText(userFilePath())?.let { parseUserFile(it) } }
            .getOrNull() ?: return emptyList()
        return runCatching { openProfile(pf, vk)?.devices }.getOrNull().orEmpty()
    }

    /**
     * registerUser sets the recovery code without unlocking. Confirming it therefore moves the app
     * to UNLOCKED here, with a PIN prompt queued if no PIN exists. When already unlocked, only the
     * UI is refreshed.
     */
    fun confirmRecoveryCode() {
        pendingRecoveryCode = ""
        if (status == AppStatus.UNLOCKED) flushUiState()
        else { requestPinPrompt(); markUnlocked() }
    }

    /**
     * Same pattern as the other async wrappers: a call is ignored while busy is set. The work runs
     * on Default inside ioScope, and the finally clears busy even if the work throws. onDone runs
     * on that background thread and is skipped when the work throws.
     */
    fun unlockMasterAsync(master: String, onDone: (UnlockResult) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { unlockMasterSync(master) } finally { busy = false }
            onDone(result)
        }
    }

    /**
     * PIN variant of the wrapper above; the PinUnlock work itself is in unlockPinSync.
     */
    fun unlockPinAsync(pin: String, onDone: (UnlockResult) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { unlockPinSync(pin) } finally { busy = false }
            onDone(result)
        }
    }

    /**
     * Wrapper for setting a PIN; the result reports success or an error message through PinResult.
     */
    fun setPinAsync(pin: String, onDone: (PinResult) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { setPinSync(pin) } finally { busy = false }
            onDone(result)
        }
    }

    /**
     * runCatching turns any exception from setupSync into false, so onDone is called even when
     * setup fails.
     */
    fun setupAsync(account: String, master: String, onDone: (Boolean) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val ok = try { runCatching { setupSync(account, master) }.isSuccess } finally { busy = false }
            onDone(ok)
        }
    }

    /**
     * Wrapper for registerUserSync; the RegisterResult carries the error text or the recovery
     * code.
     */
    fun registerUserAsync(displayName: String, master: String, onDone: (RegisterResult) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { registerUserSync(displayName, master) } finally { busy = false }
            onDone(result)
        }
    }

    /**
     * Exceptions become false through getOrDefault, so onDone always runs.
     */
    fun setMasterPasswordAsync(newMaster: String, onDone: (Boolean) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val ok = try { runCatching { setMasterPasswordSync(newMaster) }.getOrDefault(false) } finally { busy = false }
            onDone(ok)
        }
    }

    /**
     * Runs changeMaster, which picks the user-file or vault-file path. A call made while busy is
     * dropped without calling onDone.
     */
    fun changeMasterAsync(oldMaster: String, newMaster: String, onDone: (Boolean) -> Unit) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val ok = try {
                changeMaster(oldMaster, newMaster)
            } finally {
                busy = false
            }
            onDone(ok)
        }
    }

    // 用账户密钥（Recovery Code）重设主密：成功返回 null，否则返回错误提示。
    @Throws(IOException::class)
    fun resetMasterWithRecovery(code: String, newMaster: String): String? {
        // Checks run from cheapest to most expensive: password policy, then the code's format,
        // then reading and parsing the user file, and only then the key derivation inside
        // openUserWithRecovery. The first failure returns its message.
        passwordPolicyError(newMaster)?.let { return it }
        val pepper = codeToPepper(code) ?: return "账户密钥格式不对（52 位字母数字，可带横杠）"
        val userText = readText(userFilePath()) ?: return "本机没有账户身份文件，没法用密钥找回"
        val parsed = parseUserFile(userText) ?: return "账户身份文件读不出来"
        val opened = openUserWithRecovery(parsed, pepper) ?: return "账户密钥不对"

        // Builds a session from the recovered keys that carries the recovery pepper, with the
        // profile widened by userProfileWithTrusted so that locally trusted devices stay listed.
        // passwordKek is null because the old master password is unknown.
        val deviceId = DeviceIdentity.deviceId()
        val publicKey = DeviceIdentity.publicKey()
        val rebound = UserSession(
            opened.userId,
            opened.rev,
            opened.updatedAt,
            opened.vk,
            pepper,
            opened.kekSpec,
            opened.salt,
            opened.entries,
            userProfileWithTrusted(opened.profile),
            null,
            deviceId,
        )
        // A fresh pepper is wrapped under the new master password. pepperToCode of it becomes the
        // new recovery code shown through pendingRecoveryCode.
        val newPepper = randomPepper()
        val newUserText = changeUserMaster(
            rebound, newMaster, newPepper, deviceId, publicKey, DeviceIdentity.privateKey()
        ) ?: return "改写账户身份失败"

        // 库文件存在时只留本机设备槽重建。
        val vaultText = readText(vaultFilePath())
        // When a vault file exists, its keyring is rebuilt with only this device's slot, so the
        // vault file no longer holds other devices' slots or a password slot. The file's kekSpec
        // and salt are kept.
        if (vaultText != null) {
            val parsedVault = parseVaultFile(vaultText) ?: return "库文件读不出来"
            val rebuilt = rebuildVaultFile(
                parsedVault,
                parsedVault.kekSpec,
                parsedVault.salt,
                listOf(deviceEntry(opened.vk, deviceId, publicKey)),
            )
            // The vault file is written before the user file. If the user-file write then fails,
            // the call returns an error, and the vault file has already been rebuilt.
            if (!writeText(vaultFilePath(), rebuilt)) return "写入库文件失败"
        }
        if (!writeText(userFilePath(), newUserText)) return "写入账户身份失败"

        // Now that both files are written, the identity is marked for sync and the new pepper and
        // the unchanged vault key are cached for later unlocks.
        markIdentityDirty()
        cachePepper(newPepper)
        cacheVaultKey(opened.vk)
        // The session is reopened from the text just written with the new password. If parsing or
        // opening fails, it falls back to the parsed old file and the rebound session.
        // finishUserUnlock then adds the device slot if needed and opens the vault.
        val reparsed = parseUserFile(newUserText) ?: parsed
        val reopened = openUserWithMaster(reparsed, newMaster, newPepper) ?: rebound
        pendingRecoveryCode = pepperToCode(newPepper)
        finishUserUnlock(reparsed, reopened)
        return null
    }

    /**
     * Unlike the plain wrappers, a call made while busy is answered with a please-wait message
     * instead of being dropped.
     */
    fun resetMasterWithRecoveryAsync(code: String, newMaster: String, onDone: (String?) -> Unit = {}) {
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val error = try {
                resetMasterWithRecovery(code, newMaster)
            } finally {
                busy = false
            }
            onDone(error)
        }
    }

    /**
     * A call made while busy answers false at once, the same as a wrong password.
     */
    fun verifyMasterAsync(master: String, onDone: (Boolean) -> Unit) {
        if (busy) {
            onDone(false)
            return
        }
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val ok = try {
                verifyMaster(master)
            } finally {
                busy = false
            }
            onDone(ok)
        }
    }

    // 依次从会话 pepper、档案 pepper、本机设备槽、安全存储里取出当前 Recovery Code。
    fun currentRecoveryCode(): String? {
        // Tries sources in order and returns the first hit. The session pepper comes first, then
        // the profile pepper, which counts only if it is non-empty base64 that decodes to exactly
        // 32 bytes. Next is the pepper unwrapped from this device's slot in the user file, then
        // the "user_pepper" cache. If none gives a pepper, the result is null.
        userSession?.pepper?.let { return pepperToCode(it) }
        userSession?.profile?.pepper
            ?.takeIf { it.isNotEmpty() }
            ?.let { b64ToBytes(it) }
            ?.takeIf { it.size == 32 }
            ?.let { return pepperToCode(it) }
        runCatching {
            readText(userFilePath())
                ?.let { parseUserFile(it) }
                ?.let { deviceSlotPepper(it, DeviceIdentity.deviceId(), DeviceIdentity.privateKey()) }
        }.getOrNull()?.let { return pepperToCode(it) }
        secureGet("user_pepper")?.let { b64ToBytes(it) }?.let { return pepperToCode(it) }
        return null
    }

    // 启动：准备目录 → 读本地账户身份 → 加载设备/应用设置 → 决定登录状态。
    fun boot() {
        // 切账户时显式擦掉旧会话密钥，别只靠 GC（ByteArray 的 vk）。
        session?.vk?.fill(0); session = null; userSession = null
        // Resets all per-account flow flags, because boot also runs on every account switch and
        // restore, not only at process start.
        vault = emptyVault()
        pendingRecoveryCode = ""
        joinMasterGate = false
        accountSetupTotal = 0; accountSetupStep = 0
        pinPromptPending = false; setupFlowPin = false; dialogFlowPin = false
        setupFlowBiometric = false; biometricPromptPending = false
        autoBioAttempted = false

        // Legacy migration runs on every boot. The steps below that fold accounts run only once
        // per process.
        AccountRegistry.migrateLegacyIfNeeded()
        // 只在真正冷启（首次 boot）时做一次账户折叠。
        if (!coldBootDone) {
            // Set before the fold runs, so later boots from switchAccount or HomeSnapshot never
            // undo an explicit choice. For example, switching to an account that has no local data
            // would otherwise be redirected straight back to another one.
            coldBootDone = true
            AccountRegistry.pruneEmptyAccounts()
            // Only a current account that is registered, not pending and without local data gets
            // replaced. The replacement is the non-pending account with local data that has the
            // highest lastUsed; if none has data, the current account stays.
            val cur = AccountRegistry.currentCode()
            val curAcct = AccountRegistry.list().firstOrNull { it.code == cur }
            // 当前账户无本地库但登记里有别的有数据账户 → 切到最近用过的那个。pending 占位不参与折叠。
            if (cur != null && curAcct != null && !curAcct.pending && !AccountRegistry.hasLocalData(cur)) {
                val withData = AccountRegistry.list()
                    .filter { !it.pending && AccountRegistry.hasLocalData(it.code) }
                    .maxByOrNull { it.lastUsed }
                if (withData != null) AccountRegistry.setCurrent(withData.code)
            }
        }
        // Set before the stores load and before the secureGet calls below. deleteAccount shows
        // that secure storage keys depend on this code, so these reads see the booted account's
        // data.
        DataDir.accountCode = AccountRegistry.currentCode()

        SettingsStore.load()
        AccountStore.load()
        TrustStore.load()
        applyThemeSettings()
        DeviceIdentity.ensure()

        // 没有设备名时补一个默认名；已有名字不覆盖。
        if (SettingsStore.current.deviceName.isBlank())
            SettingsStore.update { it.deviceName = defaultDeviceName() }
        HapticPref.settle()

        // 预判快速解锁与数字 PIN 是否可用。
        quickUnlockAvailable = secureGet("vault_key") != null
        pinConfigured = secureGet("pin_salt") != null && secureGet("pin_wrapped") != null
        pinLength = secureGet("pin_len")?.toIntOrNull()?.coerceIn(PinUnlock.MIN_LEN, PinUnlock.MAX_LEN) ?: 0

        // 改主密后落下的「强制重新登录」锁，冷启后还锁着就保持。
        masterRotatedLocked = SettingsStore.current.masterRotatedLocked
        pendingMasterRotated = false

        // 存量降级标记：补做一次降级。
        if (SettingsStore.current.deviceDowngraded) {
            ErrorLog.report(IllegalStateException("boot: 存量 deviceDowngraded 标记 → 补一次降级（之后该标记会被清掉）"))
            demoteToLocal(false)
        }

        // 启动按「账户身份文件 + AccountStore」判断账户是否已创建，不读正文。
        status = when {
            masterRotatedLocked -> AppStatus.NEED_REAUTH  // 被设备改了口令：免密入口得先登录一次
            !hasUserFile() && !AccountStore.current.created -> AppStatus.NEED_SETUP
            else -> AppStatus.LOCKED
        }
    }

    /**
     * A failing or blank platform model lookup falls back to a fixed label that depends on whether
     * the platform is a desktop.
     */
    private fun defaultDeviceName(): String {
        val model = runCatching { platformDeviceModel() }.getOrNull().orEmpty().trim()
        if (model.isNotEmpty()) return model
        return if (isDesktopPlatform()) "我的电脑" else "我的手机"
    }

    // 把设置里的主题选项套到 AppC；颜色解析失败时保留原主题色。
    private fun applyThemeSettings() {
        val s = SettingsStore.current
        AppC.mode = s.themeMode
        AppC.themeCustom = s.themeCustom
        AppC.pureBlack = s.pureBlack
        parseHexColor(s.themeColor)?.let { AppC.themeColor = it }
    }

    // 创建新账户：生成库密钥 → 种下密码槽与本机设备槽 → 写库文件 → 进主页。
    fun setup(accountName: String, master: String) {
        // Creates a legacy account with only a vault file and no user file. A password shorter
        // than 8 characters, or a failed vault write, returns silently and leaves status
        // unchanged, so callers must check the state afterwards.
        if (master.length < 8) return
        // 账户码：已在设置记着就沿用，否则现场生成。
        val code = SettingsStore.current.accountCode.ifBlank { randomAccountCode() }
        val v = emptyVault()
        val vk = randomBytes(32)
        val vaultSalt = randomBytes(16)
        // The keyring gets two slots for the same 32-byte vault key: one wrapped by a KEK derived
        // from the master password with a fresh 16-byte salt, and one for this device's public
        // key.
        val vaultSession = VaultSession(
            vk,
            KekSpec.DEFAULT,
            vaultSalt,
            listOf(
                passwordEntry(vk, master, vaultSalt, KekSpec.DEFAULT),
                deviceEntry(vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey()),
            ),
        )
        val vaultBlob = repackVault(vaultSession, jsonCodec.encodeToString(Vault.serializer(), v))
        // Nothing is cached or recorded unless the encrypted empty vault reached disk.
        if (!writeText(vaultFilePath(), vaultBlob)) return
        cacheVaultKey(vk)
        AccountStore.update { it.created = true; it.accountName = accountName }
        // accountFolder is set to the account code, the same value as accountCode.
        SettingsStore.update {
            it.accountName = accountName
            it.accountCode = code
            it.accountFolder = code
        }
        vault = v
        session = vaultSession
        markUnlocked()
    }

    /**
     * Passes an empty preferred code, so the overload below draws a random code.
     */
    fun registerUser(displayName: String, master: String): RegisterResult = registerUser(displayName, master, "")

    fun registerUser(displayName: String, master: String, preferredCode: String): RegisterResult {
        // Refuses a second identity in the same data directory; creating another account goes
        // through createAccount, which first switches to a fresh directory.
        if (master.length < 8) return RegisterResult(false, error = "账户密码至少 8 位")
        if (hasUserFile()) return RegisterResult(false, error = "本机已有用户文件")
        // 云端已占用的账户代码，新代码不能和它们重复；连不上 WebDAV 时按空集合处理
        val taken = runCatching {
            webdavListAccounts()?.mapNotNull { it.second.takeIf(String::isNotBlank) }?.toSet()
        }.getOrNull() ?: emptySet()
        // A non-blank preferredCode, as passed by createAccount, is used as-is; only a blank one
        // is drawn with a predicate that is true for codes in the taken set.
        val code = preferredCode.ifBlank { randomAccountCode { it in taken } }
        val deviceId = DeviceIdentity.deviceId()
        val pub = DeviceIdentity.publicKey()
        val priv = DeviceIdentity.privateKey()
        val captured = runCatching {
            createUserFile(master, displayName.trim(), code, deviceId, SettingsStore.current.deviceName, pub, priv)
        }.getOrElse { return RegisterResult(false, error = describeUnlockFailure(it)) }
        val s = captured.session
        val pepper = s.pepper ?: return RegisterResult(false, error = "生成账户密钥失败")
        // The user file is written before the vault file. A vault write failure returns an error
        // with the user file already on disk, and hasUserFile is then true for this directory.
        if (!writeText(userFilePath(), captured.blob)) return RegisterResult(false, error = "写入用户文件失败")
        // 库文件的钥匙串：口令条目和本设备条目
        val vaultSession = VaultSession(
            s.vk,
            s.kekSpec,
            s.salt,
            listOf(passwordEntryWithKek(s.vk, s.passwordKek!!), deviceEntry(s.vk, deviceId, pub)),
            s.passwordKek!!.copyOf(),
        )
        if (!writeText(vaultFilePath(), repackVault(vaultSession, jsonCodec.encodeToString(Vault.serializer(), emptyVault())))) {
            return RegisterResult(false, error = "写入库文件失败")
        }
        // Sessions and caches are set, but status is not; confirmRecoveryCode finishes the move to
        // UNLOCKED once the user has seen the code.
        userSession = s
        session = vaultSession
        this.vault = emptyVault()
        cacheVaultKey(s.vk)
        cachePepper(pepper)
        AccountStore.update { it.created = true; it.accountName = displayName.trim(); it.userId = s.userId }
        SettingsStore.update { it.accountName = displayName.trim(); it.accountCode = code; it.accountFolder = code }
        // 恢复码由 pepper 换算而来，交给界面展示
        pendingRecoveryCode = pepperToCode(pepper)
        flushUiState()
        return RegisterResult(true, recoveryCode = pendingRecoveryCode)
    }

    // 把账户 pepper 存进安全存储
    private fun cachePepper(pepper: ByteArray) {
        // Stored as base64 under "user_pepper". Unlock paths read it back to open the user file
        // when the session has no pepper.
        securePut("user_pepper", bytesToB64(pepper))
    }

    /**
     * Decodes the cached pepper; null when nothing is cached or the value does not decode.
     */
    fun cachedPepper(): ByteArray? = secureGet("user_pepper")?.let(::b64ToBytes)

    // 标记身份信息待同步，并通知同步有本地改动
    fun markIdentityDirty() {
        // SettingsStore is only written when the flag is not set yet; SyncManager is told about
        // the local change on every call.
        if (!SettingsStore.current.identityDirty) SettingsStore.update { it.identityDirty = true }
        SyncManager.noteLocalChange()
    }

    // 记下云端的盐值，并清除待同步标记；已一致时不写
    fun noteIdentitySalt(salt: ByteArray) {
        // Skips the write when the stored salt already matches and the dirty flag is clear;
        // otherwise stores the salt and clears identityDirty in one update.
        val b64 = bytesToB64(salt)
        if (SettingsStore.current.cloudSalt == b64 && !SettingsStore.current.identityDirty) return
        SettingsStore.update { it.cloudSalt = b64; it.identityDirty = false }
    }

    // ── 多账户 ─────────────────────────

    fun openAddAccountDialog() { addAccountDialogOpen = true }

    /**
     * Only clears the dialog flag; no account state is touched.
     */
    fun closeAddAccountDialog() { addAccountDialogOpen = false }

    // 切换账户：先锁住现用的，再换目录并重新启动
    fun switchAccount(code: String): Boolean {
        // Returns false without side effects when the code is already current or SyncManager
        // refuses to start a switch, for example during a running sync.
        if (code == DataDir.accountCode) return false
        if (!SyncManager.tryBeginAccountSwitch()) return false

        // lock runs before the directory changes, so the old account's key is wiped while its data
        // dir is still set. endAccountSwitch runs in finally even if boot throws, so sync is never
        // left blocked.
        try {
            lock()
            AccountRegistry.setCurrent(code)
            DataDir.accountCode = code
            boot()
            accountSwitchSeq++
        } finally {
            SyncManager.endAccountSwitch()
        }
        flushUiState()
        return true
    }

    // 删除一个本机账户：目录、密钥、登记项一起删掉。删不了正在用的那个
    fun deleteAccount(code: String): String? {
        // The checks return an error message in order: no code, the current account, an
        // unregistered code, then a refused switch lock.
        if (code.isBlank()) return "没有指定账户"
        if (code == DataDir.accountCode) return "不能删除当前正在使用的账户"
        if (AccountRegistry.list().none { it.code == code }) return "本机没有这个账户"
        if (!SyncManager.tryBeginAccountSwitch()) return "正在同步，请稍候再删除"

        try {
            // Secure storage keys depend on DataDir.accountCode, so the code is pointed at the
            // doomed account while its secrets are removed, and the finally puts the current code
            // back even if a removal throws.
            val keep = DataDir.accountCode
            // 安全存储按当前账户目录取键，先临时切到要删的账户
            DataDir.accountCode = code
            try {
                listOf("master", "webdav_pass", "vault_key", "user_pepper", "pin_salt", "pin_wrapped", "pin_len", "pending_recovery")
                    .forEach(::secureRemove)
            } finally {
                DataDir.accountCode = keep
            }
            // The directory and registry entry are removed only after the secrets, while the sync
            // switch lock is still held.
            deleteDir(accountDirOf(code))
            AccountRegistry.remove(code)
        } finally {
            SyncManager.endAccountSwitch()
        }
        flushUiState()
        return null
    }

    // 别的账户：本机有本地数据、且不是现用的那些
    fun otherAccounts(): List<AccountEntry> =
        AccountRegistry.list().filter {
            // Accounts without local data, such as pending placeholders, are left out even when
            // they are registered.
            it.code != AccountRegistry.data.current && AccountRegistry.hasLocalData(it.code)
        }

    // 建一个全新的账户：在现用账户旁边再开一个，建完换回原账户。
    // 新代码不能和本机已登记的代码重复
    fun createAccount(
        displayName: String,
        master: String,
        webdav: Triple<String, String, String>?,
        /** 是否允许不安全的 WebDAV 连接 */
        allowInsecure: Boolean = false,
    ): String? {
        // Sequence: register a placeholder, boot into its empty directory, create the identity and
        // vault there, optionally store WebDAV credentials and sync once, park the recovery code,
        // then boot back to the account that was open. Any failure before the sync rolls back and
        // restores.
        AccountRegistry.migrateLegacyIfNeeded()
        val snapshot = HomeSnapshot.take()
        // The predicate is true for codes already registered on this device, so the draw avoids a
        // local duplicate.
        val code = randomAccountCode { AccountRegistry.list().any { e -> e.code == it } }
        // 登记在册
        AccountRegistry.add(code, displayName.trim(), true)
        // switchTo boots the new directory, which wipes the current session; snapshot already
        // holds a copy of the vault key needed to reopen it on restore.
        snapshot.switchTo(code)
        // 没能切到新账户的目录就回滚并中止
        if (DataDir.accountCode != code) {
            rollbackNewAccount(code, snapshot.code)
            snapshot.restore()
            return "账户目录未就位，已中止创建（没有改动任何数据），请重试"
        }
        // Because code is passed as preferredCode, registerUser uses it as-is instead of drawing
        // another one.
        val result = registerUser(displayName, master, code)
        if (!result.ok) {
            rollbackNewAccount(code, snapshot.code)
            snapshot.restore()
            return result.error
        }
        // webdav 为 null 时只在本地使用
        if (webdav != null) {
            // Settings and credentials are written while the new account's directory is current,
            // so they belong to the new account, not the one being restored.
            SettingsStore.update { it.allowInsecureWebdav = allowInsecure }
            WebdavJoin.saveCredentials(webdav.first, webdav.second, webdav.third)
            // 同步一次，失败也不影响创建
            runCatching { SyncManager.syncNowBlocking(true) }
        }
        // The code goes into the new account's secure storage while it is still current.
        // pendingRecoveryForSetup finds it there once the user switches to that account and
        // unlocks.
        stashPendingRecovery(result.recoveryCode)
        // 换回原账户
        snapshot.restore()
        return null
    }

    // 登录一个在别的设备上已有的账户（按账户代码从 WebDAV 加入）
    fun loginAccount(
        url: String,
        user: String,
        pass: String,
        accountCode: String,
        master: String,
        allowInsecure: Boolean = false,
    ): String? {
        AccountRegistry.migrateLegacyIfNeeded()
        // Validation order: empty, not an account code, the current account, already registered.
        // Each returns a message before anything is changed.
        val code = accountCode.trim()
        if (code.isEmpty()) return "请输入账户代码"
        if (!isAccountCode(code)) return "账户代码是 8 位数字"
        if (code == DataDir.accountCode) return "这就是当前正在使用的账户，不用再登录一次"
        // 本机已有这个账户就让用户直接切换
        AccountRegistry.list().firstOrNull { it.code == code }?.let {
            return "本机已经有这个账户了（${AccountRegistry.nameOf(code)}），回到账户清单直接切换它"
        }
        // The snapshot is taken before any registry or directory change so every failure below can
        // return to the starting account.
        val snapshot = HomeSnapshot.take()
        val isOther = AccountRegistry.list().none { it.code == code }
        if (code != DataDir.accountCode) {
            if (isOther) AccountRegistry.add(code, "", true)
            else {
                // 已登记的账户只标记为待登录
                AccountRegistry.markPending(code)
            }
            snapshot.switchTo(code)
        } else AccountRegistry.markPending(code)
        // 没能切到该账户的目录就回滚并中止
        if (code != DataDir.accountCode) {
            rollbackNewAccount(code, snapshot.code)
            snapshot.restore()
            return "账户目录未就位，已中止登录（没有改动任何数据），请重试"
        }
        // Allowing insecure WebDAV is only ever switched on here, never off, and the setting lands
        // in the joining account's settings.
        if (allowInsecure && !SettingsStore.current.allowInsecureWebdav) {
            SettingsStore.update { it.allowInsecureWebdav = true }
        }
        // 入网前先保存 WebDAV 凭据
        WebdavJoin.saveCredentials(url, user, pass)
        // 入网时沿用账户代码；失败就回滚
        val err = WebdavJoin.join(master, accountCode = code)
        if (err != null) {
            rollbackNewAccount(code, snapshot.code)
            snapshot.restore()
            return err
        }
        // 用同步下来的账户名给登记项命名
        AccountRegistry.rename(code, SettingsStore.current.accountName)
        // Boots back into the original account; the joined one stays registered, to be opened
        // later with switchAccount.
        snapshot.restore()
        return null
    }

    val pendingOnboarding: Boolean
        get() = status == AppStatus.UNLOCKED &&
            AccountRegistry.isPending(DataDir.accountCode)

    val accountSetupSteps: Int
        get() {
            var n = 0
            // Counts the setup steps that apply: showing a stashed recovery code, setting a PIN,
            // and offering biometrics. For example, no stashed code and no PIN with biometrics
            // available gives 2. The minimum is 1, so the flow always has at least one step.
            if (pendingRecoveryForSetup().isNotEmpty()) n++ // 恢复码
            if (!pinConfigured) n++
            if (biometricAvailable()) n++
            return n.coerceAtLeast(1)
        }

    fun beginAccountSetup() {
        // Runs at most once per flow; a flow already in progress is left alone.
        if (accountSetupStep > 0) return
        val hasRecovery = pendingRecoveryForSetup().isNotEmpty()
        accountSetupTotal = accountSetupSteps
        accountSetupStep = 1
        // With a recovery code waiting, step 1 is showing it and nothing else is requested here;
        // confirmStashedRecovery advances from there. Otherwise step 1 is the PIN prompt, then
        // biometrics, and with neither the flow ends at once.
        if (!hasRecovery) {
            if (!pinConfigured) {
                requestPinPrompt()
            } else if (biometricAvailable()) {
                setupFlowBiometric = true
                biometricPromptPending = true
            } else {
                finishAccountSetup()
            }
        }
        flushUiState()
    }

    fun pendingRecoveryForSetup(): String {
        // Empty while not unlocked, so a stashed code is never shown on a locked screen.
        if (status != AppStatus.UNLOCKED) return ""
        return secureGet("pending_recovery") ?: ""
    }

    fun confirmStashedRecovery() {
        // Advances only while a setup flow is running; otherwise it just refreshes the UI.
        if (accountSetupStep > 0) advanceAccountSetup()
        flushUiState()
    }

    fun finishAccountSetup() {
        // Marks the registry entry for the current directory as initialized and drops the stashed
        // recovery code, so the setup flow is not offered again for this account.
        DataDir.accountCode?.let { AccountRegistry.markInitialized(it) }
        secureRemove("pending_recovery")
        setupFlowPin = false
        dialogFlowPin = false
        setupFlowBiometric = false
        biometricPromptPending = false
        accountSetupStep = 0
        accountSetupTotal = 0
        flushUiState()
    }

    fun markAccountSetupStep(step: Int) {
        // Sets the step directly, without the prompt logic of advanceAccountSetup.
        accountSetupStep = step
    }

    private fun stashPendingRecovery(code: String) {
        // Clears the in-memory code so the current screen does not show the new account's code.
        // The secure storage write is best effort; a failure only loses the stashed copy.
        if (code.isBlank()) return
        pendingRecoveryCode = ""
        runCatching { securePut("pending_recovery", code) }
    }

    private fun rollbackNewAccount(code: String, prev: String?) {
        // Secrets are keyed by the current directory, so they are removed only when the failed
        // account is current. "pending_recovery" is not in this list.
        if (DataDir.accountCode == code) {
            listOf("master", "webdav_pass", "vault_key", "user_pepper", "pin_salt", "pin_wrapped", "pin_len")
                .forEach { secureRemove(it) }
        }
        deleteDir(accountDirOf(code))
        AccountRegistry.remove(code)
        // Falls back to the registry's current account when no previous code was captured, then
        // boots it; the caller's snapshot.restore boots again and reopens the vault.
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
        // A busy call gets a please-wait message. Creation also requires UNLOCKED, because the
        // snapshot must hold a vault key to reopen the current account afterwards.
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        if (status != AppStatus.UNLOCKED) {
            onDone("软件已锁定，请重新打开添加账户")
            return
        }
        busy = true
        accountOpBusy = true
        ioScope.launch(Dispatchers.Default) {
            val err = try {
                createAccountSuspend(displayName, master, webdav, allowInsecure)
            } finally {
                busy = false
                accountOpBusy = false
            }
            // Unlike the other wrappers, the callback is moved to the main dispatcher.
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
        // Logging in is allowed from LOCKED as well as UNLOCKED; NEED_SETUP and NEED_REAUTH are
        // refused.
        if (status != AppStatus.UNLOCKED && status != AppStatus.LOCKED) {
            onDone("软件已锁定，请重新打开添加账户")
            return
        }
        busy = true
        accountOpBusy = true
        ioScope.launch(Dispatchers.Default) {
            val err = try {
                loginAccountSuspend(url, user, pass, accountCode, master, allowInsecure)
            } finally {
                busy = false
                accountOpBusy = false
            }
            // Clears both busy flags in finally before switching to the main thread for the
            // callback.
            withContext(Dispatchers.Main) { onDone(err) }
        }
    }

    fun adoptIdentity(session: UserSession) {
        // Takes an identity that was opened elsewhere. It caches the pepper, mirrors profile
        // devices into TrustStore and merges any parked avatar. Empty local names are filled from
        // the profile, while a non-empty profile name or code overrides the settings. A parked
        // display name is flushed last, after userSession is set.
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
            // Returns null for a missing file or key, for a failed decryption and for a body that
            // is not valid vault JSON.
            if (file == null || key == null) return null
            val body = decryptBody(file, key) ?: return null
            return runCatching { jsonCodec.decodeFromString(Vault.serializer(), body) }.getOrNull()
        }

        val deviceId = DeviceIdentity.deviceId()
        val publicKey = DeviceIdentity.publicKey()
        // ensureDeviceSlot returns the rewritten user-file text paired with the updated session. A
        // null result means the slot could not be ensured, and the whole adoption stops before
        // anything is written.
        val slot = ensureDeviceSlot(
            parsed, opened, deviceId, publicKey, DeviceIdentity.privateKey(),
            SettingsStore.current.deviceName,
        )
        val slotUser = slot?.second ?: opened
        val text = slot?.first ?: return "写入用户文件失败"
        if (!writeText(userFilePath(), text)) return "写入用户文件失败"
        // Reopens the identity from the text just written, using the master password. If that
        // fails, the session returned by ensureDeviceSlot is kept.
        val us = parseUserFile(text)?.let { openUserWithMaster(it, master, pepper) } ?: slotUser
        userSession = us
        (us.pepper ?: pepper)?.let { cachePepper(it) }
        cacheVaultKey(us.vk)
        TrustStore.syncFromProfile(us.profile.devices)
        syncAvatarFromProfile()

        // Copied before session is replaced, because the local vault may still be encrypted with
        // the key that was in use before adoption.
        val oldVk = session?.vk?.copyOf()
        val vaultFile = readText(vaultFilePath())?.let { parseVaultFile(it) }
        // Tries the adopted key first and the old key only as a fallback. For example, if the
        // cloud rotated the key and this device's vault still uses the old one, fromNewKey is
        // null, fromOldKey decodes, and migrated is true.
        val fromNewKey = decodeWith(vaultFile, us.vk)
        val fromOldKey = if (fromNewKey == null) decodeWith(vaultFile, oldVk) else null
        val vault = fromNewKey ?: fromOldKey
        // 仅能用旧密钥解开时，需要用新密钥重新写入库文件
        val migrated = fromNewKey == null && fromOldKey != null
        // If this device's slot is missing it is added to the keyring. The file is rewritten only
        // when migrated, that is when the vault opened with the old key; otherwise only the
        // in-memory session gets the added slot.
        if (vaultFile != null && vault != null) {
            val entries = if (vaultFile.entries.any { it.type == ENTRY_DEVICE && it.id == deviceId }) {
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
            this.vault = vault
        } else {
            // With no vault file, or one that neither key opens, a new empty vault is written with
            // only this device's slot and replaces any existing file.
            val next = VaultSession(us.vk, us.kekSpec, us.salt, listOf(deviceEntry(us.vk, deviceId, publicKey)))
            if (!writeText(
                    vaultFilePath(),
                    repackVault(next, jsonCodec.encodeToString(Vault.serializer(), emptyVault())),
                )
            ) {
                return "写入库文件失败"
            }
            session = next
            this.vault = emptyVault()
        }

        AccountStore.update {
            it.created = true
            it.userId = us.userId
            if (it.accountName.isBlank()) it.accountName = us.profile.displayName
        }
        // Adoption clears the downgrade and rotation flags; a non-blank profile name and code
        // override the local settings.
        SettingsStore.update { s ->
            s.deviceDowngraded = false
            s.masterRotatedLocked = false
            if (us.profile.displayName.isNotBlank()) s.accountName = us.profile.displayName
            if (us.profile.accountCode.isNotBlank()) s.accountCode = us.profile.accountCode
        }
        syncRegistryName(us.profile.displayName)
        // The PIN wraps the previous vault key, so it is removed when the key changed.
        if (oldVk != null && !oldVk.contentEquals(us.vk)) {
            removePin()
        }
        // Records the adopted identity's salt and clears identityDirty. masterRotatedLocked is
        // also cleared in memory, matching the settings update above.
        noteIdentitySalt(us.salt)
        masterRotatedLocked = false
        // stayLocked lets a caller adopt keys without moving the app to UNLOCKED.
        if (!stayLocked) {
            markUnlocked()
        }
        return null
    }

    fun adoptRotatedIdentity(parsed: ParsedUserFile, us: UserSession): Boolean {
        // Requires an open vault session, whose kekSpec and salt are reused. If ensureDeviceSlot
        // returns null, the supplied session is used as it is and no user file is written.
        val current = session ?: return false
        val deviceId = DeviceIdentity.deviceId()
        val publicKey = DeviceIdentity.publicKey()
        val slot = ensureDeviceSlot(
            parsed, us, deviceId, publicKey, DeviceIdentity.privateKey(),
            SettingsStore.current.deviceName,
        )
        val next = slot?.second ?: us
        if (slot != null && !writeText(userFilePath(), slot.first)) return false
        userSession = next
        next.pepper?.let { cachePepper(it) }
        TrustStore.syncFromProfile(next.profile.devices)
        // The vault is re-encrypted under the new key from the current in-memory vault, with a
        // keyring of this device's slot only.
        val rotated = VaultSession(
            next.vk, current.kekSpec, current.salt,
            listOf(deviceEntry(next.vk, deviceId, publicKey)),
        )
        // A failed vault write returns false before session and the cached key are replaced,
        // though userSession has already been swapped.
        if (!writeText(vaultFilePath(), repackVault(rotated, exportJson()))) return false
        session = rotated
        cacheVaultKey(next.vk)
        return true
    }

    fun unlockWithMaster(master: String): UnlockResult {
        // An account with a user file unlocks through it; otherwise the legacy vault file's
        // password slot is used.
        if (hasUserFile()) {
            return unlockWithUserFileMaster(master)
        }
        return unlockWithVaultFile(master)
    }

    // ---- v3 身份文件登录（主密码）----

    /** 用用户身份文件和主密码解锁（v3） */
    private fun unlockWithUserFileMaster(master: String): UnlockResult {
        // The cooldown check comes first, so no key derivation runs while the account is cooling
        // down.
        cooldownResult()?.let { return it }
        val text = readText(userFilePath())
            ?: return UnlockResult(false, false, "用户文件缺失")
        val parsed = parseUserFile(text) ?: return UnlockResult(false, false, "这不是当前版本的身份文件（需要 PMU1）")
        // The cached pepper may be null; openUserWithMaster gets it as is.
        val pepper = secureGet("user_pepper")?.let { b64ToBytes(it) }
        val tKek0 = nowMillis()
        val u = openUserWithMaster(parsed, master, pepper)
        // A failed open counts as a failure and adds the remaining cooldown to the message, so the
        // caller learns the wait at once.
        if (u == null) {
            registerAuthFailure()
            val cd = authCooldownSec()
            perfLog("unlock(用户文件) 失败: rev=${parsed.rev} 冷却=${cd}s")
            return UnlockResult(false, true, "账户密码不正确" + (if (cd > 0) "，请 $cd 秒后再试" else ""))
        }
        perfLog("unlock(用户文件): KEK 派生 ${nowMillis() - tKek0}ms")
        return finishUserUnlock(parsed, u)
    }

    /** 身份文件已打开后的收尾：补齐本设备槽、打开库文件、建立会话 */
    private fun finishUserUnlock(parsed: ParsedUserFile, opened: UserSession): UnlockResult {
        // 补齐本设备槽
        val deviceId = DeviceIdentity.deviceId()
        val publicKey = DeviceIdentity.publicKey()
        // Ensures this device has a slot in the user file. The pepper passed is the session's own
        // or, failing that, the cached one. The write result is not checked, so the unlock goes on
        // with the updated session even if the file keeps its old text.
        val updated = ensureDeviceSlot(
            parsed, opened, deviceId, publicKey, DeviceIdentity.privateKey(),
            SettingsStore.current.deviceName, knownPepper = opened.pepper ?: cachedPepper()
        )
        val uFinal = updated?.second ?: opened
        if (updated != null) writeText(userFilePath(), updated.first)

        // 解密库文件（无库文件 → 新建空库）
        val vaultText = readText(vaultFilePath())
        val newSession: VaultSession
        // With no vault file, an empty vault is created with only this device's slot, using the
        // user file's kekSpec and salt.
        if (vaultText == null) {
            val vaultKeyring = listOf(deviceEntry(uFinal.vk, deviceId, publicKey))
            newSession = VaultSession(uFinal.vk, uFinal.kekSpec, uFinal.salt, vaultKeyring)
            if (writeText(vaultFilePath(), repackVault(newSession, jsonCodec.encodeToString(Vault.serializer(), emptyVault())))) vault = emptyVault()
            else return UnlockResult(false, false, "写入库文件失败")
        } else {
            // A vault file that cannot be parsed, opened with the user's key or decoded returns a
            // failure message with needMaster false.
            val parsedVault = parseVaultFile(vaultText) ?: return UnlockResult(false, false, "这不是当前版本的库文件（需要 PMV2）")
            val body = decryptBody(parsedVault, uFinal.vk) ?: return UnlockResult(false, false, "这个库跟本机用户不匹配")
            val decoded = runCatching { jsonCodec.decodeFromString(Vault.serializer(), body) }
            if (decoded.isFailure) return UnlockResult(false, false, "库正文解析失败")
            vault = decoded.getOrThrow()
            val vk = uFinal.vk
            // 类型 1 = 设备槽
            val keyring = if (parsedVault.entries.any { it.type == ENTRY_DEVICE && it.id == deviceId })
                parsedVault.entries else withEntry(parsedVault.entries, deviceEntry(vk, deviceId, publicKey))
            newSession = VaultSession(vk, parsedVault.kekSpec, parsedVault.salt, keyring)
        }

        // Sessions are assigned only after the vault decoded, so a failure above leaves the app
        // locked with no half-open session.
        session = newSession
        userSession = uFinal
        clearAuthFailures()
        cacheVaultKey(uFinal.vk)
        uFinal.pepper?.let { cachePepper(it) }
        TrustStore.syncFromProfile(uFinal.profile.devices)   // 配对设备以 profile.devices 为准
        flushPendingProfileAvatar(); syncAvatarFromProfile() // 有待传本机头像则合入 profile 并刷新外显
        AccountStore.update {
            it.created = true
            // Empty userId and account name are filled from the identity; existing values are
            // kept.
            if (it.userId.isBlank()) it.userId = uFinal.userId
            if (it.accountName.isBlank()) it.accountName = uFinal.profile.displayName
        }
        SettingsStore.update { s ->
            if (uFinal.profile.accountCode.isNotBlank()) s.accountCode = uFinal.profile.accountCode
            if (s.accountFolder.isBlank()) s.accountFolder = uFinal.profile.accountCode
        }
        unlockChoiceRequired = false
        bumpIdentity()
        markUnlocked()
        return UnlockResult(true)
    }

    /**
     * 若尚无身份文件（旧 v2 账号），用本次主密码建立 v3 身份文件与 pepper。
     */
    private fun migrateToUserFile(master: String) {
        // Runs only for a legacy account with an open vault session. It builds the user file
        // around the existing vault key, so the vault file does not need rewriting.
        if (hasUserFile()) return
        val s = session ?: return
        val pepper = randomPepper()
        val uid = AccountStore.current.userId.ifBlank { randomUserId() }
        val now = nowMillis()
        val deviceId = DeviceIdentity.deviceId()
        val profile = userProfileWithTrusted(
            UserProfile(
                uid,
                AccountStore.current.accountName,
                createdAt = now,
                devices = listOf(
                    UserDeviceRec(
                        deviceId,
                        SettingsStore.current.deviceName,
                        b64Encode(DeviceIdentity.publicKey()),
                        now,
                        currentPlatformCode(),
                    )
                )
            )
        )
        // The template has rev 1, a random 16-byte salt and no entries; changeUserMaster adds the
        // password-derived slot and this device's slot.
        val template = UserSession(uid, 1, now, s.vk, pepper, USER_KDF_DEFAULT,
            randomBytes(16), emptyList(), profile, null, deviceId)
        val result = runCatching {
            changeUserMaster(template, master, pepper, deviceId, DeviceIdentity.publicKey(), DeviceIdentity.privateKey())
        }.getOrNull() ?: return
        if (!writeText(userFilePath(), result)) return
        markIdentityDirty()
        cachePepper(pepper)
        // userSession is set only if the new text parses; if not, the app stays on the legacy
        // session until the next unlock reads the user file.
        parseUserFile(result)?.let { userSession = openUserWithMaster(it, master, pepper) }
        AccountStore.update { if (it.userId.isBlank()) it.userId = uid }
    }

    private fun userProfileWithTrusted(profile: UserProfile): UserProfile {
        // Merges three sources keyed by device id: the profile's own devices first in their order,
        // then locally trusted devices not listed and not this device, then this device if still
        // missing, with the profile's createdAt as its added time. A trusted device already in the
        // profile is never overwritten.
        val selfId = DeviceIdentity.deviceId()
        val devices = (profile.devices.associateBy { it.deviceId }.toMutableMap()).apply {
            TrustStore.current.forEach { d ->
                if (d.deviceId != selfId && !containsKey(d.deviceId)) {
                    put(d.deviceId, UserDeviceRec(d.deviceId, d.name, d.publicKey, d.pairedAt, d.platform))
                }
            }
            if (!containsKey(selfId)) put(selfId, UserDeviceRec(
                selfId, SettingsStore.current.deviceName,
                b64Encode(DeviceIdentity.publicKey()), profile.createdAt, currentPlatformCode()))
        }.values.toList()
        return profile.copy(devices = devices)
    }

    // ---- 认主失败锁定（连续输错 ≥4 次 → 冷却，随账户持久化） ----

    /** 剩余冷却秒数；为 0 表示可以再输。 */
    fun authCooldownSec(): Long {
        // Rounds up to whole seconds. For example, 1500 ms left gives 2 and 1000 ms gives 1. A
        // deadline that has passed gives 0.
        val remain = AccountStore.current.lockUntil - nowMillis()
        return if (remain > 0) (remain + 999) / 1000 else 0L
    }

    private fun registerAuthFailure() {
        val now = nowMillis()
        val meta = AccountStore.current
        // 冷却期已过（上次输错的时间已超出窗口）则从 1 重计，不让久违的误输立刻进冷却
        val freshStart = meta.lockUntil > 0 && now - meta.lockUntil > FAIL_STREAK_RESET_MS
        val n = if (freshStart) 1 else meta.failCount + 1
        // Cooldown by failure number: the first three cost nothing, then 1 s, 5 s and 15 s, and
        // every failure from the seventh on costs 60 s. For example, the fourth failure at time t
        // sets lockUntil to t + 1000.
        val cooldownMs = when {
            n <= 3 -> 0L
            n == 4 -> 1_000L
            n == 5 -> 5_000L
            n == 6 -> 15_000L
            else -> 60_000L
        }
        AccountStore.update { it.failCount = n; it.lockUntil = now + cooldownMs }
    }

    private fun clearAuthFailures() {
        // Skips the AccountStore write when both values are already zero.
        if (AccountStore.current.failCount == 0 && AccountStore.current.lockUntil == 0L) return
        AccountStore.update { it.failCount = 0; it.lockUntil = 0 }
    }

    private fun cooldownResult(): UnlockResult? {
        val cd = authCooldownSec()
        // needMaster is false here: the password was not checked, so the UI should wait rather
        // than treat it as a wrong password.
        return if (cd > 0) UnlockResult(false, false, "连续输错后的冷却中，还有 $cd 秒可再试（这期间不会验证密码）") else null
    }

    /** 用库文件和主密码解锁。 */
    private fun unlockWithVaultFile(master: String): UnlockResult {
        // 暴力破解防护：冷却期内直接拒绝，跳过派生与认主
        cooldownResult()?.let { return it }
        // The legacy unlock through the vault file's password slot. The perfLog calls time file
        // reading, key derivation, parsing and key caching.
        val t0 = nowMillis()
        val text = readText(vaultFilePath())
            ?: return UnlockResult(false, false, "库文件缺失")
        val tRead = nowMillis(); perfLog("unlock: 读文件 ${tRead - t0}ms")
        val parsed = parseVaultFile(text)
            ?: return UnlockResult(false, false, "这不是当前版本的库文件（需要 PMV2）")
        // 用主密码解开 VK
        val unwrapped = unwrapWithMaster(parsed, master)
            ?: run {
                // Same failure accounting as the user-file path, so both unlock routes share the
                // count and cooldown stored in AccountStore.
                registerAuthFailure(); val cd = authCooldownSec()
                perfLog("unlock 失败: spec=${parsed.kekSpec} 条目=${parsed.entries.size} 冷却=${cd}s")
                return UnlockResult(false, true, "账户密码错误" + (if (cd > 0) "，请 $cd 秒后再试" else ""))
            }
        val tKek = nowMillis(); perfLog("unlock: KEK 派生(${parsed.kekSpec}) 解 VK ${tKek - tRead}ms")
        val vk = unwrapped.vk
        val body = decryptBody(parsed, vk) ?: return UnlockResult(false, false, "正文解密失败")
        var entries = parsed.entries
        val did = DeviceIdentity.deviceId()
        // 类型 1 = 设备槽；缺本机槽则补上
        val hasDeviceSlot = entries.any { it.type == ENTRY_DEVICE && it.id == did }
        // The missing device slot is added only to the in-memory entries.
        if (!hasDeviceSlot) entries = withEntry(entries, deviceEntry(vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey()))
        // Not wrapped: a body that is not valid vault JSON throws instead of returning a failure
        // result.
        vault = jsonCodec.decodeFromString(Vault.serializer(), body)
        // The session keeps the derived KEK from the unwrap, which changeMasterVaultFile and other
        // repacks can use.
        session = VaultSession(vk, parsed.kekSpec, parsed.salt, entries, unwrapped.kek)
        clearAuthFailures()
        val tParse = nowMillis()
        cacheVaultKey(vk)
        unlockChoiceRequired = false
        val tCache = nowMillis()
        perfLog("unlock: 解析 ${tParse - tKek}ms / 缓存VK ${tCache - tParse}ms / 合计 ${tCache - t0}ms")
        // v2 库迁移到 v3 身份文件（失败不影响解锁）
        runCatching { migrateToUserFile(master) }
        markUnlocked()
        return UnlockResult(true)
    }

    /**
     * 用本设备密钥解锁。
     * 异常一律映射为 success=false。
     */
    fun unlockWithDeviceKey(): UnlockResult {
        // Any throwable, including decode errors, becomes a failure with needMaster true, so the
        // UI falls back to asking for the password.
        try {
            return unlockWithDeviceKeyInner()
        } catch (e: Throwable) {
            val m = describeUnlockFailure(e)
            return UnlockResult(false, true, m)
        }
    }

    /** 冷启动（进程刚起、尚未真正解过锁）= true。 */
    val isColdStartUnlock: Boolean
        get() = !unlockedOnceInProcess

    private fun unlockWithDeviceKeyInner(): UnlockResult {
        val total0 = nowMillis()
        // A user file takes priority; the cached "vault_key" route below is only for legacy
        // vault-file accounts.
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
                    ?: return UnlockResult(false, error = "库文件缺失")
                val parsed = parseVaultFile(vaultText)
                    ?: return UnlockResult(false, error = "这不是当前版本的库文件（需要 PMV2）")

                // 缓存的密钥解不开时，改用本机设备槽解出 VK。
                val vk = (if (decryptBody(parsed, cachedVk) == null) {
                    unwrapVkWithDevice(parsed, DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
                } else {
                    cachedVk
                }) ?: return UnlockResult(false, true, "密钥已失效，请用账户密码解锁")
                val body = decryptBody(parsed, vk) ?: return UnlockResult(false, true, "解密失败")
                var entries = parsed.entries
                // 钥匙环里还没有本机的设备槽时补上。
                if (entries.none { it.type == ENTRY_DEVICE && it.id == DeviceIdentity.deviceId() }) {
                    entries = withEntry(entries, deviceEntry(vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey()))
                }
                // After a cached-key or device-slot unlock the vault key is cached again, so a key
                // recovered through the device slot replaces the stale cache.
                vault = jsonCodec.decodeFromString(Vault.serializer(), body)
                session = VaultSession(vk, parsed.kekSpec, parsed.salt, entries)
                clearAuthFailures()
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
            ?: return UnlockResult(false, error = "用户文件缺失"))
            ?: return UnlockResult(false, error = "这不是当前版本的身份文件（需要 PMU1）")
        // Opens the identity with this device's private key, without a password; finishUserUnlock
        // then does the same completion as a password unlock.
        val opened = openUserWithDevice(parsed, DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
            ?: return UnlockResult(false, true, "本机密钥已失效，请用账户密码解锁")
        return finishUserUnlock(parsed, opened)
    }

    private fun markUnlocked() {
        // The single place that reaches UNLOCKED. Parked profile name and avatar are flushed here,
        // and both return early when userSession is null.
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
            // For example, with biometrics the total is OOBE_STEP_WITH_BIOMETRIC; in the login
            // flow one step is removed, but the result never drops below 1.
            val total = if (biometricAvailable()) OOBE_STEP_WITH_BIOMETRIC else OOBE_STEP_COUNT
            return if (oobeLoginFlow) (total - 1).coerceAtLeast(1) else total
        }

    private fun finishPinStep() {
        // The flags are read before being cleared: only a PIN step started from the setup or
        // dialog flow goes on to the biometric prompt. A running account setup then moves to its
        // next step.
        val fromFlow = setupFlowPin || dialogFlowPin
        pinPromptPending = false
        setupFlowPin = false
        dialogFlowPin = false
        if (fromFlow && biometricAvailable()) {
            setupFlowBiometric = true
            biometricPromptPending = true
        }
        if (accountSetupStep > 0) {
            advanceAccountSetup()
        }
    }

    /**
     * Dismissing counts as finishing the step, so the setup flow continues whether or not a PIN
     * was set.
     */
    fun dismissPinPrompt() { finishPinStep() }

    private fun advanceAccountSetup() {
        // For example, with total 2 and step 1 (recovery code): next is 2, the last step, so
        // biometrics are offered if available. Otherwise a missing PIN is requested; with a PIN
        // already set, the call repeats and reaches 3 > 2, which finishes the flow.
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

    fun dismissBiometricPrompt() {
        // Ends any running account setup, because the biometric prompt is always its last step.
        biometricPromptPending = false
        setupFlowBiometric = false
        if (accountSetupStep > 0) {
            finishAccountSetup()
            return
        }
        flushUiState()
    }

    fun setPin(pin: String): PinResult {
        // The PIN wraps the key of the open vault, so it only works while unlocked and must be set
        // again whenever that key changes.
        val vk = session?.vk ?: return PinResult(false, "请先解锁")
        if (!PinUnlock.looksLikePin(pin)) return PinResult(false, "PIN 只能是 6-16 位数字")
        val (salt, wrapped) = PinUnlock.wrap(pin, vk)
        // PinUnlock.wrap reports failure through empty arrays, which are checked before anything
        // is stored.
        if (salt.isEmpty() || wrapped.isEmpty()) return PinResult(false, "加密失败，请重试")
        // The three values are written in order, and the first failed write stops the chain with
        // an error.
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
        // Always returns true; the three secure storage entries and the failure count are cleared
        // whether or not they existed.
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
        // For example, with two failures used the result is PinUnlock.MAX_FAIL minus 2; it never
        // goes below 0.
        val used = SettingsStore.current.pinFailCount
        return (PinUnlock.MAX_FAIL - used).coerceAtLeast(0)
    }

    fun unlockWithPin(pin: String): UnlockResult {
        // Missing PIN data sends the user to the master password instead of counting a failure.
        if (!pinConfigured) return UnlockResult(false, true, "本机没有设置 PIN")

        val salt = secureGet("pin_salt")
            ?: return UnlockResult(false, true, "PIN 数据异常，请用账户密码解锁")
        val wrapped = secureGet("pin_wrapped")
            ?: return UnlockResult(false, true, "PIN 数据异常，请用账户密码解锁")
        val started = nowMillis()
        val vk = PinUnlock.unwrap(pin, salt, wrapped) ?: run {
                // Each wrong PIN increases the persisted pinFailCount. Reaching PinUnlock.MAX_FAIL
                // removes the PIN entirely, so the next attempt reports that no PIN is set. A
                // correct PIN resets the count to 0.
                val fails = SettingsStore.current.pinFailCount + 1
                SettingsStore.update { it.pinFailCount = fails }
                perfLog("unlock(PIN) 失败: 第 $fails 次 ${nowMillis() - started}ms")
                if (fails >= PinUnlock.MAX_FAIL) {
                    removePin()
                    return UnlockResult(false, true, "PIN 已连错 $fails 次，PIN 解锁已关闭，请用账户密码解锁后可重设")
                }
                return UnlockResult(false, error = "PIN 不正确，还可试 ${PinUnlock.MAX_FAIL - fails} 次")
            }
        perfLog("unlock(PIN): KDF ${nowMillis() - started}ms")
        SettingsStore.update { it.pinFailCount = 0 }
        return openVaultWithKnownVk(vk)
    }

    private fun openVaultWithKnownVk(vk: ByteArray): UnlockResult {
        // Opens the vault with a key already in hand. userSession is not set on this path, so the
        // identity stays closed until something opens the user file.
        val vaultText = readText(vaultFilePath())
            ?: return UnlockResult(false, error = "库文件缺失")
        val parsed = parseVaultFile(vaultText)
            ?: return UnlockResult(false, error = "这不是当前版本的库文件（需要 PMV2）")
        // A key that no longer decrypts the body, for example after a rotation on another device,
        // answers needMaster so the UI asks for the password.
        val body = decryptBody(parsed, vk)
            ?: return UnlockResult(ok = false, needMaster = true, error = "密钥已失效，请用账户密码解锁")
        var entries = parsed.entries
        val did = DeviceIdentity.deviceId()
        if (entries.none { it.type == ENTRY_DEVICE && it.id == did }) {
            entries = withEntry(entries, deviceEntry(vk, did, DeviceIdentity.publicKey()))
        }
        vault = jsonCodec.decodeFromString(Vault.serializer(), body)
        session = VaultSession(vk, parsed.kekSpec, parsed.salt, entries)
        clearAuthFailures()
        cacheVaultKey(vk)
        // Runs after the session and key cache are in place; it only touches the user file and
        // swallows its own errors.
        repairOwnDeviceSlot(vk)
        unlockChoiceRequired = false
        SettingsStore.update { it.lastUnlockMethod = "pin" }
        markUnlocked()
        return UnlockResult(ok = true)
    }

    // ---- 加入账户后的账户密码验证门 ----

    private fun repairOwnDeviceSlot(vk: ByteArray) {
        // 设备槽自愈尽力而为，出错时静默忽略
        runCatching {
            // Each missing piece (file, parse, profile) ends the repair quietly.
            val text = readText(userFilePath()) ?: return@runCatching
            val file = parseUserFile(text) ?: return@runCatching
            val profile = openProfile(file, vk) ?: return@runCatching
            val did = DeviceIdentity.deviceId()
            val own = profile.devices.firstOrNull { it.deviceId == did }
            // 本机在加入之后又被移除过，则不补槽
            val removed = profile.removedDevices.any { it.deviceId == did && it.at >= (own?.addedAt ?: 0L) }
            if (removed) return@runCatching
            // Built from the file with the known vault key; the pepper and passwordKek are null
            // because neither is known on this path.
            val us = UserSession(file.userId, file.rev, file.updatedAt, vk, null, file.kekSpec, file.salt, file.entries, profile, null, file.writerDeviceId)
            ensureDeviceSlot(file, us, did, DeviceIdentity.publicKey(), DeviceIdentity.privateKey(), SettingsStore.current.deviceName)?.let { (content, _) ->
                if (content != text) writeText(userFilePath(), content)
            }
        }
    }

    /** 未配置 PIN 时请求弹出 PIN 设置 */
    fun requestPinPrompt() { if (!pinConfigured) pinPromptPending = true }

    /** 打开账户密码验证门 */
    fun requestJoinMasterGate() { joinMasterUnverifiable = false; joinMasterGate = true }
    /** 跳过验证直接走 PIN 流程 */
    fun skipJoinMasterGate() { joinMasterGate = false; requestPinPrompt() }

    /** 验证用户输入的账户密码：依次尝试本地 user 文件与已配置同步盒中的 user.pmu，
     *  二者都须含账户密码槽（type 0）。验证通过后按需补本机设备槽并缓存 vault key。
     *  返回错误文案，null 表示成功。 */
    fun verifyJoinMaster(master: String): String? {
        // Two sources can be checked: the local user file and the "user.pmu" copy in the first
        // configured item box. A source counts only if it has a password slot.
        if (master.isEmpty()) return "请输入账户密码"
        // The pepper comes from the open session or else from the cache; it may be null.
        val pep = userSession?.pepper ?: cachedPepper()
        val did = DeviceIdentity.deviceId(); val pub = DeviceIdentity.publicKey(); val priv = DeviceIdentity.privateKey()

        val mainFile = readText(userFilePath())?.let { runCatching { parseUserFile(it) }.getOrNull() }
        val mainGated = mainFile?.takeIf { f -> f.entries.any { it.type == USER_ENTRY_PASSWORD } }

        // 与本地文件同一用户同一版本时不重复尝试
        val snapshotGated = runCatching {
            platformItemBoxes().firstOrNull { it.isConfigured }
                ?.get("user.pmu")
                ?.let { parseUserFile(it) }
        }.getOrNull()?.takeIf { f -> f.entries.any { it.type == USER_ENTRY_PASSWORD } }
         ?.takeIf { f -> mainFile == null || !(f.userId == mainFile.userId && f.rev == mainFile.rev) }

        val gated = listOfNotNull(mainGated, snapshotGated)
        if (gated.isEmpty()) {
            // With no source to check, the gate is marked unverifiable so the UI can offer
            // skipping instead of retrying.
            joinMasterUnverifiable = true
            return "这台设备上找不到账户密码槽，暂时没法验证"
        }
        // The local file is tried first; the first source the password opens supplies both the
        // session and the file that a device slot is added to.
        val hit = gated.firstNotNullOfOrNull { gate -> openUserWithMaster(gate, master, pep)?.let { gate to it } }
            ?: return "账户密码不正确，请重试"
        val (srcFile, us) = hit

        if (pep != null) cachePepper(pep)

        // 本地文件已含本机设备槽（type 1）时无需补槽
        val alreadyJoinedThisRev = mainGated != null && mainGated.entries.any { it.type == USER_ENTRY_DEVICE && it.id == did }

        if (alreadyJoinedThisRev) {
            userSession = us
        } else {
            val slot = ensureDeviceSlot(srcFile, us, did, pub, priv, SettingsStore.current.deviceName)
            if (slot != null && writeText(userFilePath(), slot.first)) {
                userSession = slot.second
            } else {
                // A failed slot or a failed write still leaves the verified session open, so the
                // gate closes anyway.
                userSession = us  // 补槽或写盘失败时仍用验证得到的会话
            }
        }

        userSession?.let { TrustStore.syncFromProfile(it.profile.devices) }
        // Caching the key makes the device-key unlock available from now on.
        cacheVaultKey(us.vk)

        joinMasterGate = false
        flushUiState()
        return null
    }

    /** verifyJoinMaster 的异步外壳：在后台执行，结果（null 为成功）经 onDone 回传，
     *  与其它耗时操作共用 [busy] 串行化。 */
    fun verifyJoinMasterAsync(master: String, onDone: (String?) -> Unit) {
        // Busy calls get a please-wait message instead of being dropped.
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { verifyJoinMaster(master) } finally { busy = false }
            onDone(result)
        }
    }

    private fun cacheVaultKey(vk: ByteArray) {
        // The key is stored as base64 under "vault_key" for the cached-key unlock, and the
        // quick-unlock flag is set to match.
        securePut("vault_key", bytesToB64(vk))
        quickUnlockAvailable = true
    }

    /** 自动生物识别闸门：每次锁定后只放行一次，lock() 时重置 */
    fun takeAutoBioAttempt(): Boolean {
        // Returns true once, then false until lock or boot resets the flag, so the automatic
        // biometric prompt fires once per lock.
        if (autoBioAttempted) return false
        autoBioAttempted = true
        return true
    }

    /** 锁定：擦除内存中的 vault key 与会话；手动锁定时要求重新选择解锁方式 */
    fun lock(manual: Boolean = false) {
        if (manual) unlockChoiceRequired = true

        autoBioAttempted = false
        // Zero-fills the key bytes before dropping the session, so an array still held elsewhere
        // also reads as zeros. HomeSnapshot copies the key for that reason.
        session?.vk?.fill(0)
        session = null; userSession = null
        vault = emptyVault()
        accountSetupStep = 0
        accountSetupTotal = 0
        // Same setup test as boot, but without the rotation check. lock does not flush the UI
        // itself; status is observable state, so Compose still sees the change.
        status = if (!hasUserFile() && !AccountStore.current.created) AppStatus.NEED_SETUP else AppStatus.LOCKED
    }

    fun noteActivity() { lastActivityMs = nowMillis() }

    fun markOobeLoginFlow() { oobeLoginFlow = true }
    fun clearOobeLoginFlow() { oobeLoginFlow = false }

    fun modalOpened() { modalCount++ }
    /**
     * Never goes below zero, even with more closes than opens.
     */
    fun modalClosed() { if (modalCount > 0) modalCount-- }

    /** 清除 PIN、缓存的 vault key 并关闭生物识别 */
    fun clearQuickUnlock() {
        // Removes the PIN and the cached vault key and turns biometrics off, so only the master
        // password can unlock afterwards.
        removePin()
        secureRemove("vault_key")
        quickUnlockAvailable = false
        SettingsStore.update { it.biometricEnabled = false }
    }

    val reauthRequired: Boolean get() = masterRotatedLocked

    /** 标记本机已被当前账户踢出并提示 */
    fun markKicked() {
        // Records the kick in the registry for the current account as well as showing the notice;
        // kickNotice below only shows the notice.
        AccountRegistry.markKicked(DataDir.accountCode)
        demotedNotice = true
        flushUiState()
    }

    fun kickNotice() {
        demotedNotice = true
        flushUiState()
    }

    /** 降级为本地模式：按需轮换本地 vault key，清除同步配置与相关密钥。
     *  返回错误文案，null 表示成功。 */
    fun demoteToLocal(notify: Boolean = true, master: String = ""): String? {
        // The vault key is rotated only when the user is told or a password is given; boot's call
        // with false and blank skips it. A rotation error returns before any sync settings are
        // cleared.
        if (notify || master.isNotBlank()) {
            rotateLocalVaultKey(master)?.let { return it }
        }
        AccountRegistry.clearKicked(DataDir.accountCode)
        // Clears every sync setting and the downgrade flag, then removes the WebDAV password, the
        // cached pepper and vault key, the trusted devices and the purge ledger.
        SettingsStore.update {
            it.syncEnabled = false
            it.webdavAutoSync = false
            it.webdavUrl = ""
            it.webdavUser = ""
            it.accountFolder = ""
            it.deviceDowngraded = false
        }
        secureRemove("webdav_pass")
        secureRemove("user_pepper")
        secureRemove("vault_key")
        TrustStore.clear()
        clearPurged()
        if (notify) demotedNotice = true
        flushUiState()
        return null
    }

    fun demoteToLocalAsync(master: String, onDone: (String?) -> Unit = {}) {
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        busy = true
        ioScope.launch(Dispatchers.Default) {
            // Passes notify false, so no demotion notice appears, and the given password drives
            // the key rotation.
            val result = try { demoteToLocal(false, master) } finally { busy = false }
            onDone(result)
        }
    }

    /** 记下账户密码已轮换，待 applyMasterRotated 生效 */
    fun markMasterRotated() {
        // Does nothing while the lock is already set or already pending, so repeated signals flush
        // only once.
        if (!masterRotatedLocked && !pendingMasterRotated) {
            pendingMasterRotated = true
            flushUiState()
        }
    }

    /** 应用待处理的账户密码轮换：持久锁定并要求重新认证 */
    fun applyMasterRotated() {
        if (pendingMasterRotated) {
            pendingMasterRotated = false
            // Persists the lock before locking. lock sets LOCKED, so NEED_REAUTH is assigned after
            // it; reversing the two would leave the app merely locked.
            if (!masterRotatedLocked) {
                masterRotatedLocked = true
                SettingsStore.update { it.masterRotatedLocked = true }
                lock()
                status = AppStatus.NEED_REAUTH
                masterChangedNotice = true
                flushUiState()
            }
        }
    }

    /**
     * Delegates to WebdavJoin with the account code and password; the result is an error message
     * or null.
     */
    fun reauth(accountCode: String, master: String): String? = WebdavJoin.reauth(accountCode, master)

    fun reauthAsync(accountCode: String, master: String, onDone: (String?) -> Unit) {
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { reauth(accountCode, master) } finally { busy = false }
            onDone(result)
        }
    }

    fun exitToWizard() {
        // Uses beginAccountSwitch rather than the try variant, so the exit cannot be refused by a
        // running sync; the lock is released in finally.
        SyncManager.beginAccountSwitch()
        try {
            performExitToWizard()
        } finally {
            SyncManager.endAccountSwitch()
        }
    }

    /**
     * An account with a user file rotates through the identity file, otherwise through the legacy
     * vault file.
     */
    fun rotateLocalVaultKey(master: String = ""): String? =
        if (hasUserFile()) rotateUserFileVaultKey(master) else rotateLegacyVaultKey(master)

    private fun performExitToWizard() {
        // Best effort: remove this device from the shared identity before the local wipe.
        runCatching {
            val myId = DeviceIdentity.deviceId()
            // Without an open identity, one is rebuilt from the user file with the current vault
            // key. With no vault key or an unreadable file, there is nothing to publish.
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
            val stripped = u0.entries.filterNot { it.type == USER_ENTRY_DEVICE && it.id == myId }
            // If this device has no slot there is nothing to remove, so nothing is published.
            if (stripped.size == u0.entries.size) return@runCatching
            val u2 = UserSession(
                u0.userId, u0.rev, u0.updatedAt, u0.vk, u0.pepper, u0.kekSpec,
                u0.salt, stripped, u0.profile, u0.passwordKek, u0.writerDeviceId
            )
            val prof = u0.profile.copy(devices = u0.profile.devices.filterNot { it.deviceId == myId })
            val (newText, _) = rewriteUserProfile(u2, prof, myId, DeviceIdentity.privateKey())
            // The remote device file is deleted only after the stripped identity was pushed, so a
            // failed push leaves the remote state unchanged.
            if (WebdavJoin.pushIdentityNow(newText, u0.vk)) {
                WebdavJoin.deleteDeviceFile(myId)
            }
        }
        // The local wipe runs whether or not publishing succeeded: keys in memory, flow flags, the
        // account's files, every secret in secure storage, trusted devices and the purge ledger.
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
        // If another account is still registered, the app boots into it; otherwise settings are
        // reloaded and the app shows setup.
        if (DataDir.accountCode != null) {
            // Another account exists -> boot into it.
            boot()
        } else {
            // Last account gone -> back to setup.
            SettingsStore.load()
            status = AppStatus.NEED_SETUP
            flushUiState()
        }
        accountSwitchSeq++
    }

    /** Clears the re-authentication gate and unlocks if it was pending. */
    fun clearReauthGate() {
        // Clears the lock in memory and in settings. Only NEED_REAUTH leads to an unlock here; any
        // other status is left alone.
        masterRotatedLocked = false
        SettingsStore.update { it.masterRotatedLocked = false; it.deviceDowngraded = false }
        if (status == AppStatus.NEED_REAUTH) markUnlocked()
    }

    /** Re-encrypts the vault and writes it on the save dispatcher; optionally notes a local change for sync. */
    fun saveVault(notify: Boolean = true) {
        // With no open session nothing is written.
        val s = session ?: return
        // Encryption and path lookup happen on the caller's thread; only the write is deferred, so
        // its result lands in lastSaveOk later and sync is notified before it finishes.
        val blob = repackVault(s, jsonCodec.encodeToString(Vault.serializer(), vault))
        val path = vaultFilePath()
        ioScope.launch(saveDispatcher) { SaveVaultTask(path, blob).execute() }
        if (notify) SyncManager.noteLocalChange()
    }

    /** Changes the master password of a user-file account or of a legacy vault-file account. */
    fun changeMaster(oldMaster: String, newMaster: String): Boolean =
        if (hasUserFile()) changeMasterUserFile(oldMaster, newMaster) else changeMasterVaultFile(oldMaster, newMaster)

    private fun rebuildSessionWithMaster(master: String): UserSession? {
        // Opens the identity from disk with the given password and the cached pepper; any missing
        // piece gives null.
        val cur = readText(userFilePath()) ?: return null
        val uf = parseUserFile(cur) ?: return null
        val pepper = secureGet("user_pepper")?.let { b64ToBytes(it) }
        return openUserWithMaster(uf, master, pepper)
    }

    private fun changeMasterUserFile(oldM: String, newM: String): Boolean {
        // The cached session is usable only with a pepper. The old password is always checked
        // against the file on disk, even when the cached session is used.
        if (newM.length < 8) return false
        // The cached session is only usable when it carries a pepper.
        val us = userSession?.takeIf { it.pepper != null } ?: rebuildSessionWithMaster(oldM) ?: return false
        val curFile = readText(userFilePath()) ?: return false
        val file = parseUserFile(curFile) ?: return false
        val pepper = us.pepper ?: return false
        if (openUserWithMaster(file, oldM, pepper) == null) return false
        clearAuthFailures()
        val myDevId = DeviceIdentity.deviceId()
        val tempSession = UserSession(
            us.userId, us.rev, us.updatedAt, us.vk, pepper,
            us.kekSpec, us.salt, us.entries, userProfileWithTrusted(us.profile),
            null, myDevId
        )
        // A new pepper is wrapped with the new master; it also yields the new recovery code.
        val newPepper = randomPepper()
        // A fresh pepper is wrapped under the new password; its recovery code replaces the old one
        // through pendingRecoveryCode.
        val newFile = changeUserMaster(tempSession, newM, newPepper, myDevId, DeviceIdentity.publicKey(), DeviceIdentity.privateKey())
            ?: return false
        // The vault is repacked with only this device's slot, under the user file's kekSpec and
        // salt, and written before the user file. A failed user-file write returns false with the
        // vault already rewritten.
        val backup = VaultSession(us.vk, tempSession.kekSpec, tempSession.salt, listOf(deviceEntry(us.vk, myDevId, DeviceIdentity.publicKey())))
        if (!writeText(vaultFilePath(), repackVault(backup, exportJson()))) return false
        if (!writeText(userFilePath(), newFile)) return false
        markIdentityDirty()
        // session takes the new keyring. userSession comes from reopening the new text, or from
        // the temporary session if that fails.
        session = backup
        val fresh = parseUserFile(newFile)
        userSession = fresh?.let { openUserWithMaster(it, newM, newPepper) } ?: tempSession
        cachePepper(newPepper)
        pendingRecoveryCode = pepperToCode(newPepper)
        return true
    }

    /** Sets the first master password of a user-file session that has no password entry yet,
     *  reusing the existing pepper. */
    fun setMasterPassword(newMaster: String): Boolean {
        // Refuses a password under 8 characters, a missing session, an existing password slot and
        // a missing pepper, each with false.
        if (newMaster.length < 8) return false
        val session = userSession ?: return false
        // A password entry (type 0) already exists -> nothing to set.
        if (session.entries.any { it.type == USER_ENTRY_PASSWORD }) return false
        val myDevId = DeviceIdentity.deviceId()
        val pepper = session.pepper ?: return false
        // Keeps the current pepper, so the recovery code does not change. The password slot gets
        // USER_KDF_DEFAULT and a fresh 16-byte salt.
        val tempSession = UserSession(
            session.userId, session.rev, session.updatedAt, session.vk, pepper,
            USER_KDF_DEFAULT, randomBytes(16), session.entries, userProfileWithTrusted(session.profile), null, myDevId
        )
        val newFile = changeUserMaster(tempSession, newMaster, pepper, myDevId, DeviceIdentity.publicKey(), DeviceIdentity.privateKey())
            ?: return false
        if (!writeText(userFilePath(), newFile)) return false
        markIdentityDirty()
        userSession = parseUserFile(newFile)?.let { openUserWithMaster(it, newMaster, pepper) } ?: tempSession
        cachePepper(pepper)
        return true
    }

    private fun changeMasterVaultFile(oldM: String, newM: String): Boolean {
        // Legacy path: the old password is checked by unwrapping the vault file's password slot
        // before anything changes.
        if (newM.length < 8) return false
        val s = session ?: return false
        val blob = readText(vaultFilePath()) ?: return false
        val pv = parseVaultFile(blob) ?: return false
        if (unwrapWithMaster(pv, oldM) == null) return false
        clearAuthFailures()
        // A new salt and a KEK derived with the default spec wrap the unchanged vault key;
        // withEntry puts that password slot into the current keyring.
        val salt = randomBytes(16)
        val kekAes = deriveKek(newM, salt, KekSpec.DEFAULT)
        val newEntries = withEntry(s.entries, passwordEntryWithKek(s.vk, kekAes))
        val persisted = VaultSession(s.vk, KekSpec.DEFAULT, salt, newEntries, kekAes)
        val json = exportJson()
        val outBlob = repackVault(persisted, json)
        val persisted2 = writeText(vaultFilePath(), outBlob)
        // session changes only when the write succeeded; on failure the previous password still
        // opens the file and the session.
        if (persisted2) session = persisted
        return persisted2
    }

    /** 换 vk：用户身份文件用新 vk 重包；本机库文件若存在，也随之用新 vk 重包。 */
    private fun rotateUserFileVaultKey(master: String): String? {
        val userText = readText(userFilePath())
            ?: return "读不到本机的账户身份文件"
        val userFile = parseUserFile(userText)
            ?: return "账户身份文件读不出来"
        // The pepper must be known, either from the session or the cache, because the password
        // alone cannot open the user file.
        val pepper = userSession?.pepper ?: cachedPepper()
            ?: return "缺少账户密钥，请先用账户密码解锁一次"
        val unlocked = openUserWithMaster(userFile, master, pepper)
            ?: return "账户密码不对"
        // The password KEK is reused to wrap the new key, so the password does not change; a
        // missing KEK is reported as a wrong password.
        val passwordKek = unlocked.passwordKek ?: return "账户密码不对"

        val newVk = randomBytes(32)
        val deviceId = DeviceIdentity.deviceId()
        val newPub = DeviceIdentity.publicKey()

        // The identity keeps its ids and slots, but its device list is reduced to this device
        // before it is rewrapped under the new key.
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
                devices = unlocked.profile.devices.filter { d -> d.deviceId == deviceId },
            ),
            passwordKek = passwordKek,
            writerDeviceId = deviceId,
        )
        // Passes an empty master together with the existing KEK and spec, so the password slot is
        // rebuilt without deriving again.
        val (body, rebuiltSession) = rewrapWithNewVk(
            session = newSession,
            newVk = newVk,
            master = "",
            pepper = pepper,
            myDeviceId = deviceId,
            myDevicePrivateKey = DeviceIdentity.privateKey(),
            spec = unlocked.kekSpec,
            kek = passwordKek,
        )

        // 库用旧 vk 解开，用新 vk 原样重包。
        val vaultText = readText(vaultFilePath())
        // The stored body is decrypted with the old key and repacked unchanged under the new key
        // with only this device's slot; decoding is needed only to refresh the in-memory vault.
        if (vaultText != null) {
            val vaultFile = parseVaultFile(vaultText) ?: return "库文件读不出来"
            val body2 = decryptBody(vaultFile, unlocked.vk) ?: return "库文件解不开"
            val vault = runCatching {
                jsonCodec.decodeFromString(Vault.serializer(), body2)
            }.getOrNull() ?: return "库正文解析失败"
            val v2Session = VaultSession(
                vk = newVk,
                kekSpec = vaultFile.kekSpec,
                salt = vaultFile.salt,
                entries = listOf(deviceEntry(newVk, deviceId, newPub)),
            )
            if (!writeText(vaultFilePath(), repackVault(v2Session, body2))) {
                return "写入库文件失败"
            }
            session = v2Session
            this.vault = vault
        }

        // The vault file is written before the user file. The PIN is removed because it wraps the
        // old key.
        if (!writeText(userFilePath(), body)) return "写入账户身份失败"
        userSession = rebuiltSession
        cacheVaultKey(newVk)
        removePin()
        return null
    }

    private fun rotateLegacyVaultKey(master: String): String? {
        val currentText = readText(vaultFilePath()) ?: return "库文件缺失"
        val currentFile = parseVaultFile(currentText) ?: return "库文件读不出来"
        // The legacy rotation also needs the password, because the existing KEK is reused for the
        // new key's password slot.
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
        // The new keyring keeps the file's kekSpec and salt, so the same password still derives
        // the same KEK; the device slot is recreated for the new key.
        val entries = listOf(
            passwordEntryWithKek(newVk, kek),
            deviceEntry(newVk, deviceId, DeviceIdentity.publicKey()),
        )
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
        // sortKey is the creation time, so a new item sorts after every item created before it
        // until reorderEntries renumbers them.
        val now = nowMillis()
        val fresh = block(
            VaultItem(
                id = uuid(), kind = kind, parentId = parentId, sortKey = now, updatedAt = now,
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
            // updatedAt is always set to now, whatever the block returns.
            val edited = block(item).copy(updatedAt = now)
            when {
                // 密码没动：年龄保持，但要兜上老条目从未被记录过年龄的情况。
                edited.password == item.password ->
                    if (edited.pwSetAt == 0L && edited.password.isNotEmpty()) {
                        edited.copy(pwSetAt = item.updatedAt)
                    } else {
                        edited
                    }
                // 新密码落库，旧的进历史；历史里同一密码只留一条，最多 5 条。
                else -> {
                    // For example, password "a" set at 100 and changed to "b" at 200 puts ("a",
                    // 100) first in the history and drops older "a" entries. The history is capped
                    // at MAX_PW_HISTORY and pwSetAt becomes 200. An item with no recorded age uses
                    // its updatedAt.
                    val old = PwStamp(item.password, item.pwSetAt.takeIf { it > 0 } ?: item.updatedAt)
                    val hist = if (old.pw.isEmpty()) edited.pwHistory
                    else (listOf(old) + edited.pwHistory.filterNot { it.pw == old.pw }).take(MAX_PW_HISTORY)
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
        // For example, ["x", "y"] gives x 1000 and y 2000. If an id appears twice, toMap keeps the
        // last position.
        val order = orderedIds.mapIndexed { index, id -> id to (index + 1) * 1000L }.toMap()
        if (order.isEmpty()) return
        val now = nowMillis()
        val newItems = vault.items.map { item ->
            val so = order[item.id] ?: return@map item
            item.copy(sortKey = so, updatedAt = now)
        }
        vault = vault.copy(items = newItems, updatedAt = now)
        saveVault()
    }

    /**
     * 整体替换条目列表并落盘。
     */
    fun replaceItems(items: List<VaultItem>) {
        // The list is taken as is: no ids, timestamps or parent links are checked.
        val now = nowMillis()
        vault = vault.copy(items = items, updatedAt = now)
        saveVault()
    }

    /** 软删：条目及其子条目标记 deleted 并落盘。 */
    fun softDelete(id: String) {
        val now = nowMillis()
        // Only the item and its direct children are marked. An item that is already deleted keeps
        // its original deletedAt. An unknown id still bumps updatedAt and saves.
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
        // The id set includes soft-deleted items, so a child whose parent is in the trash is not
        // an orphan. Only children whose parent no longer exists at all are moved to the top
        // level.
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
        if (adopted.isEmpty()) return adopted
        vault = vault.copy(items = healed, updatedAt = now)
        saveVault()
        return adopted
    }

    /** 从回收站还原：目录级联所属条目，条目带上仍在回收站的父目录。 */
    fun restore(id: String) {
        val now = nowMillis()
        // For example, restoring an entry whose folder is in the trash brings the folder back too.
        // Restoring a top-level folder also restores its deleted children. Items not in the trash
        // are left unchanged.
        val self = vault.items.find { it.id == id } ?: return
        val restoreIds = mutableSetOf(id)
        val parentId = self.parentId
        // 父目录还在回收站就一并还原。
        val parentInTrash = parentId != null && vault.items.any { it.id == parentId && it.deleted }
        if (parentInTrash) restoreIds.add(parentId!!)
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

    /*
     * The unlocked vault state: the vault and user sessions, the in-memory vault, and the purge
     * tombstone ledger that keeps purged items from being restored by a later merge.
     */
    /** Permanently remove an item and its children, recording them in the purge ledger. */
    fun purgeForever(id: String) {
        // Takes the item and its direct children. The ledger is written before the vault is saved,
        // so a later merge skips these ids even if the save fails.
        val target = vault.items.filter { it.id == id || it.parentId == id }
        if (target.isEmpty()) return
        val now = nowMillis()
        val ledger = purged()
        for (item in target) ledger[item.id] = now
        writePurged(ledger, now)
        val gone = target.map { it.id }.toSet()
        vault = vault.copy(items = vault.items.filter { it.id !in gone }, updatedAt = now)
        saveVault()
    }

    /** The current vault, so it can be restored wholesale later. */
    fun snapshotVault(): Vault = vault

    /** Put back a vault taken with [snapshotVault]. */
    fun restoreVault(snap: Vault) {
        // Compares by reference; handing back the same vault object skips the save.
        if (vault === snap) return
        vault = snap
        saveVault()
    }

    /** Drop ids from the local vault, recording them in the purge ledger. */
    fun dropLocalItems(ids: Collection<String>) {
        // Ids not in the vault are ignored, and the ledger records only ids that were actually
        // present.
        val drop = ids.toSet().filter { id -> vault.items.any { it.id == id } }
        if (drop.isEmpty()) return
        val now = nowMillis()
        val ledger = purged()
        for (id in drop) ledger[id] = now
        writePurged(ledger, now)
        val gone = drop.toSet()
        vault = vault.copy(items = vault.items.filter { it.id !in gone }, updatedAt = now)
        saveVault()
    }

    /** Read the purge ledger for the current data dir. */
    private fun purged(): MutableMap<String, Long> {
        // The ledger is cached per data directory and read again when the directory changes, so
        // switching accounts never mixes two accounts' ledgers.
        val dir = dataDir()
        if (purgedDir != dir) {
            purgedDir = dir
            purgedMap = readPurged(dir)
        }
        return purgedMap
    }

    private fun readPurged(dir: String): MutableMap<String, Long> {
        // A missing file gives an empty ledger.
        val raw = readText(joinPath(dir, "purged.json")) ?: return LinkedHashMap()
        val now = nowMillis()
        val out = LinkedHashMap<String, Long>()
        try {
            // Drop entries older than 30 days.
            for ((id, ts) in jsonCodec.decodeFromString(mapCodec, raw)) {
                // TOMBSTONE_KEEP_MS is 30 days. The comparison is strict,
                // so an entry exactly 30 days old is dropped. One purged 29 days ago is kept.
                if (now - ts < TOMBSTONE_KEEP_MS) out[id] = ts
            }
        } catch (_: Throwable) {
            // A corrupt ledger is ignored; whatever was read so far is kept.
        }
        return out
    }

    /** Persist a ledger, trimmed to entries younger than 30 days. */
    private fun writePurged(ledger: Map<String, Long>, now: Long) {
        val kept = LinkedHashMap<String, Long>()
        // Only the file is trimmed; the in-memory ledger passed in keeps its older entries until
        // it is read from disk again.
        for ((id, ts) in ledger) if (now - ts < TOMBSTONE_KEEP_MS) kept[id] = ts
        writeText(purgedFilePath(), jsonCodec.encodeToString(mapCodec, kept))
    }

    /** A copy of the purge ledger (id to purge time). */
    fun purgedSnapshot(): Map<String, Long> = purged().toMap()

    /** Forget the purge ledger and delete its file. */
    private fun clearPurged() {
        // Clears the directory key too, so the next purged call reads from disk instead of
        // returning a stale map.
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
        // Throws if the remote JSON does not decode as a vault. notify is false because the change
        // came from the remote side, not a local edit.
        val remote = jsonCodec.decodeFromString(Vault.serializer(), remoteJson)
        // Sweep expired tombstones first, then merge.
        val base = purgeTombstones(vault, nowMillis())
        val merged = mergeVaults(base, remote)
        vault = merged.first
        saveVault(notify = false)
        return merged.second
    }

    /** Items to push: everything except tombstones deleted 30 days or more before [now]. */
    fun itemsForSync(now: Long = nowMillis()): List<VaultItem> =
        vault.items.filter { !(it.deleted && now - it.deletedAt >= TOMBSTONE_KEEP_MS) }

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
            if (p != null && inc.updatedAt <= p) continue
            val merged = mergeItem(ours[inc.id], inc)
            if (merged.second) changes++
            ours[inc.id] = merged.first
        }
        // If nothing was merged, the vault is saved only when purgeTombstones dropped items;
        // otherwise nothing is written.
        if (changes == 0) {
            // Only the dropped tombstones changed: persist just that.
            if (base.items.size != vault.items.size) {
                vault = base
                saveVault(notify = false)
            }
            return 0
        }
        // rev increases by the number of changes, updatedAt never goes backwards, and items come
        // out ordered by sortKey.
        vault = base.copy(
            schema = VAULT_SCHEMA_ITEMS,
            rev = base.rev + changes,
            updatedAt = maxOf(base.updatedAt, now),
            items = ours.values.sortedBy { it.sortKey },
        )
        saveVault(notify = false)
        return changes
    }

    /**
     * Promote the vault to schema 2 with a revision of at least 2, unless it is already at
     * schema 2 or above with a revision above 1.
     */
    fun markItemGeneration() {
        if (vault.schema >= VAULT_SCHEMA_ITEMS && vault.rev > 1) return
        vault = vault.copy(schema = VAULT_SCHEMA_ITEMS, rev = maxOf(vault.rev, 2L))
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
        val haveSession = userSession != null
        // Without an open identity, one is rebuilt from the user file with the open vault key and
        // the cached pepper; it is used only to write the file, not stored.
        val us = userSession ?: run {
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
        val entries = us.entries.filterNot { it.type == USER_ENTRY_DEVICE && it.id == deviceId }
        val devices = us.profile.devices.filterNot { it.deviceId == deviceId }
        // Fails when the device has neither a slot nor a profile record, so revoking twice reports
        // FAILED the second time.
        if (entries.size == us.entries.size && devices.size == us.profile.devices.size) return RevokeResult.FAILED

        val now = nowMillis()
        // Any earlier removal record for the device is replaced by one stamped now, and the list
        // is sorted by device id.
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

        // The rewritten text must parse and open with the vault key before it replaces the file on
        // disk.
        val verified = runCatching {
            val f = parseUserFile(file)
            f != null && openProfile(f, us.vk) != null
        }.getOrDefault(false)
        if (!verified) return RevokeResult.FAILED
        if (!writeText(userFilePath(), file)) return RevokeResult.FAILED

        // userSession is replaced only if it was open before. The trust entry and the remote
        // device file are removed after the local write.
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
        // Settings and the registry name change first, even if the profile cannot be rewritten
        // yet.
        SettingsStore.update { it.accountName = trimmed }
        syncRegistryName(trimmed)
        val us = userSession ?: run {
            // No user session yet: keep the name pending.
            SettingsStore.update { it.pendingProfileName = trimmed }
            flushUiState()
            return
        }
        // A profile that already has this name only clears any parked name.
        if (us.profile.displayName == trimmed) {
            SettingsStore.update { it.pendingProfileName = "" }
            flushUiState()
            return
        }
        val (file, newSession) = rewriteUserProfile(
            us, us.profile.copy(displayName = trimmed),
            DeviceIdentity.deviceId(), DeviceIdentity.privateKey(),
        )
        // The parked name is cleared only when the write succeeded, so a failed write leaves it
        // for flushPendingProfileName to retry.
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
        // Blank names and a missing current account are ignored.
        val code = DataDir.accountCode ?: return
        AccountRegistry.rename(code, trimmed)
    }

    /**
     * Persist a profile name that was set while no user session was open. Does nothing until
     * [userSession] is set.
     */
    fun flushPendingProfileName() {
        // Called from markUnlocked and adoptIdentity; it does nothing until a name is parked and
        // an identity is open.
        val trimmed = SettingsStore.current.pendingProfileName.trim()
        if (trimmed.isEmpty()) return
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

    /** Stores the avatar in the user profile, or parks it in settings until a user session is open. */
    fun setProfileAvatar(b64: String) {
        val user = userSession
        if (user == null) {
            // Without a session, only a non-empty avatar is parked; with a session, an empty
            // string is written to the profile and clears the avatar.
            if (b64.isNotEmpty()) {
                SettingsStore.update { it.pendingProfileAvatar = b64 }
            }
            flushUiState()
            return
        }
        // An unchanged avatar returns at once, without a write or a UI flush.
        if (user.profile.avatar == b64) return
        val (json, updated) = rewriteUserProfile(
            user,
            user.profile.copy(avatar = b64),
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

    /** Writes an avatar parked by [setProfileAvatar] into the now open user profile. */
    fun flushPendingProfileAvatar() {
        // A parked avatar equal to the profile's only clears the parked value.
        val pending = SettingsStore.current.pendingProfileAvatar
        if (pending.isEmpty()) return
        val user = userSession ?: return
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
        // Only a non-blank avatar that decodes is applied; anything else leaves the local avatar
        // unchanged.
        val avatar = userSession?.profile?.avatar
        if (avatar != null && avatar.isNotBlank()) {
            val bytes = runCatching { b64ToBytes(avatar) }.getOrNull()
            if (bytes != null) {
                AvatarStore.applyRemote(bytes)
            }
        }
    }

    fun renameThisDevice(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        // The local name always changes. The profile is rewritten only when this device is listed
        // in it.
        SettingsStore.update { it.deviceName = trimmed }
        val deviceId = DeviceIdentity.deviceId()
        val privateKey = DeviceIdentity.privateKey()

        // Returns the profile with this device's record renamed, or null when the device isn't listed.
        fun patched(profile: UserProfile): UserProfile? {
            if (profile.devices.any { it.deviceId == deviceId }) {
                return profile.copy(devices = profile.devices.map { rec ->
                    if (rec.deviceId == deviceId) {
                        // The record keeps its key and added time, and an empty platform is filled
                        // with this platform's code.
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
                // With an open session, userSession is replaced only when the write succeeded, but
                // the sync notice is sent either way.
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
            // Without an open session, the file is opened with this device's key; any failure, or
            // a profile without this device, leaves the file unchanged.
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
        // Needs an open identity and a known pepper; passes an empty master with the given KEK.
        // The removed device is dropped from the profile, and userSession changes only after a
        // successful write.
        val user = userSession ?: return
        val pepper = user.pepper ?: cachedPepper() ?: return
        val deviceId = DeviceIdentity.deviceId()
        val profile = if (removedDeviceId == null) {
            user.profile
        } else {
            user.profile.copy(devices = user.profile.devices.filter { it.deviceId != removedDeviceId })
        }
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
        if (writeText(userFilePath(), json)) {
            userSession = updated
        }
    }

    /**
     * Serializes the in-memory vault; the vault repacks use it to re-encrypt under new keys.
     */
    fun exportJson(): String = jsonCodec.encodeToString(Vault.serializer(), vault)

    /** Snapshot of the current account (code, vault key copy, user session) used to return to it later. */
    private class HomeSnapshot(
        val code: String?,
        private val vk: ByteArray?,
        private val user: UserSession?,
    ) {
        // Boots into the target account, which wipes the current session; the snapshot's key copy
        // is what lets restore reopen it.
        fun switchTo(code: String) {
            AccountRegistry.setCurrent(code)
            DataDir.accountCode = code
            AppState.boot()
        }

        fun restore() {
            // Boots the saved account again and clears the setup flags it may have picked up in
            // the other account.
            if (code != null) {
                AccountRegistry.setCurrent(code)
            }
            DataDir.accountCode = code
            AppState.boot()
            AppState.accountSetupStep = 0
            AppState.accountSetupTotal = 0
            AppState.pinPromptPending = false
            AppState.setupFlowPin = false
            AppState.dialogFlowPin = false
            AppState.setupFlowBiometric = false
            AppState.biometricPromptPending = false
            // userSession is restored only when the saved key still opens the vault on disk, so a
            // stale key leaves the app locked after the boot.
            if (vk != null && reopenVault(vk)) {
                AppState.userSession = user
            }
            flushUiState()
        }

        private fun reopenVault(v: ByteArray): Boolean {
            // The file's keyring is used unchanged; no device slot is added.
            val text = readText(vaultFilePath()) ?: return false
            val file = parseVaultFile(text) ?: return false
            val body = decryptBody(file, v) ?: return false
            AppState.vault = jsonCodec.decodeFromString(Vault.serializer(), body)
            AppState.session = VaultSession(v, file.kekSpec, file.salt, file.entries)
            AppState.markUnlocked()
            return true
        }

        companion object {
            fun take(): HomeSnapshot {
                val accountCode = DataDir.accountCode
                // The key is copied because boot zero-fills session.vk. Keeping the same array
                // would leave only zeros to reopen the vault with.
                val vk = AppState.session?.vk?.copyOf()
                val user = AppState.userSession
                return HomeSnapshot(accountCode, vk, user)
            }
        }
    }
}
