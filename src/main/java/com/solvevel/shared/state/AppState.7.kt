package com.solvevel.shared.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.ensureDeviceSlot
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.bytesToB64
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.WebdavJoin
import com.solvevel.shared.sync.platformItemBoxes
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.emptyVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Part 7 of 11 of the AppState object. It holds the join-master gate and verification,
// repair of this device's slot in the user file, the lock flow, demotion to local mode,
// and master rotation and re-authentication.
// Members used here but declared in other parts:
//   private fun setStatus(status: AppStatus)
//   private fun setVault(vault: Vault)
//   val masterRotatedLocked: Boolean
//   private fun setMasterRotatedLocked(z: Boolean)
//   val pendingMasterRotated: Boolean
//   private fun setPendingMasterRotated(z: Boolean)
//   private fun setMasterChangedNotice(z: Boolean)
//   private fun setDemotedNotice(z: Boolean)
//   fun hasUserFile(): Boolean
//   private fun setQuickUnlockAvailable(z: Boolean)
//   var busy: Boolean (non-public setter)
//   fun cachedPepper(): ByteArray?
//   private fun cachePepper(pepper: ByteArray)
//   private fun setAccountSetupTotal(i: Int)
//   private fun setAccountSetupStep(i: Int)
//   val pinConfigured: Boolean
//   private fun setPinPromptPending(z: Boolean)
//   fun removePin(): Boolean
//   private fun performExitToWizard()
//   fun rotateLocalVaultKey(master: String): String?
//   private fun clearPurged()
object AppState {

    private var autoBioAttempted = false
    private var session: VaultSession? = null
    private var userSession: UserSession? = null

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- 加入账户后的账户密码验证门 ----

    /** 加入账户后要求验证账户密码；验证通过或跳过后关闭 */
    var joinMasterGate by mutableStateOf(false)
        private set

    /** 本机找不到可用于验证的账户密码槽 */
    var joinMasterUnverifiable by mutableStateOf(false)
        private set

    /** 手动锁定后要求用户选择解锁方式 */
    var unlockChoiceRequired by mutableStateOf(false)
        private set

    /** OOBE 登录流程标记 */
    var oobeLoginFlow by mutableStateOf(false)
        private set

    private fun repairOwnDeviceSlot(vk: ByteArray) {
        // 设备槽自愈尽力而为，出错时静默忽略
        runCatching {
            val text = readText(userFilePath()) ?: return@runCatching
            val file = parseUserFile(text) ?: return@runCatching
            val profile = openProfile(file, vk) ?: return@runCatching
            val did = DeviceIdentity.deviceId()
            val own = profile.devices.firstOrNull { it.deviceId == did }
            // 本机在加入之后又被移除过，则不补槽
            val removed = profile.removedDevices.any { it.deviceId == did && it.at >= (own?.addedAt ?: 0L) }
            if (removed) return@runCatching
            val us = UserSession(file.userId, file.rev, file.updatedAt, vk, null, file.kekSpec, file.salt, file.entries, profile, null, file.writerDeviceId)
            ensureDeviceSlot(file, us, did, DeviceIdentity.publicKey(), DeviceIdentity.privateKey(), SettingsStore.current.deviceName)?.let { (content, _) ->
                if (content != text) writeText(userFilePath(), content)
            }
        }
    }

    /** 未配置 PIN 时请求弹出 PIN 设置 */
    fun requestPinPrompt() { if (!pinConfigured) setPinPromptPending(true) }

    /** 打开账户密码验证门 */
    fun requestJoinMasterGate() { joinMasterUnverifiable = false; joinMasterGate = true }
    /** 跳过验证直接走 PIN 流程 */
    fun skipJoinMasterGate() { joinMasterGate = false; requestPinPrompt() }

    /** 验证用户输入的账户密码：依次尝试本地 user 文件与已配置同步盒中的 user.pmu，
     *  二者都须含账户密码槽（type 0）。验证通过后按需补本机设备槽并缓存 vault key。
     *  返回错误文案，null 表示成功。 */
    fun verifyJoinMaster(master: String): String? {
        if (master.isEmpty()) return "请输入账户密码"
        val pep = userSession?.pepper ?: cachedPepper()
        val did = DeviceIdentity.deviceId(); val pub = DeviceIdentity.publicKey(); val priv = DeviceIdentity.privateKey()

        val mainFile = readText(userFilePath())?.let { runCatching { parseUserFile(it) }.getOrNull() }
        val mainGated = mainFile?.takeIf { f -> f.entries.any { it.type == 0 } }

        // 与本地文件同一用户同一版本时不重复尝试
        val snapshotGated = runCatching {
            platformItemBoxes().firstOrNull { it.isConfigured }
                ?.get("user.pmu")
                ?.let { parseUserFile(it) }
        }.getOrNull()?.takeIf { f -> f.entries.any { it.type == 0 } }
         ?.takeIf { f -> mainFile == null || !(f.userId == mainFile.userId && f.rev == mainFile.rev) }

        val gated = listOfNotNull(mainGated, snapshotGated)
        if (gated.isEmpty()) {
            joinMasterUnverifiable = true
            return "这台设备上找不到账户密码槽，暂时没法验证"
        }
        // The local file is tried before the sync-box copy. The first file whose type-0 slot opens
        // with this master wins.
        val hit = gated.firstNotNullOfOrNull { gate -> openUserWithMaster(gate, master, pep)?.let { gate to it } }
            ?: return "账户密码不正确，请重试"
        val (srcFile, us) = hit

        // The pepper is cached only after a successful open, so a wrong password never replaces
        // it.
        if (pep != null) cachePepper(pep)

        // 本地文件已含本机设备槽（type 1）时无需补槽
        val alreadyJoinedThisRev = mainGated != null && mainGated.entries.any { it.type == 1 && it.id == did }

        if (alreadyJoinedThisRev) {
            userSession = us
        } else {
            val slot = ensureDeviceSlot(srcFile, us, did, pub, priv, SettingsStore.current.deviceName)
            if (slot != null && writeText(userFilePath(), slot.first)) {
                userSession = slot.second
            } else {
                userSession = us  // 补槽或写盘失败时仍用验证得到的会话
            }
        }

        userSession?.let { TrustStore.syncFromProfile(it.profile.devices) }
        // The key comes from the verified session, which holds even when slot.second replaced
        // userSession.
        cacheVaultKey(us.vk)

        joinMasterGate = false
        flushUiState()
        return null
    }

    /** verifyJoinMaster 的异步外壳：在后台执行，结果（null 为成功）经 onDone 回传，
     *  与其它耗时操作共用 [busy] 串行化。 */
    fun verifyJoinMasterAsync(master: String, onDone: (String?) -> Unit) {
        if (busy) {
            onDone("正在处理，请稍候")
            return
        }
        busy = true
        ioScope.launch(Dispatchers.Default) {
            // busy is cleared even if the call throws, but onDone is then not called. onDone runs
            // on a Default thread, not the UI thread.
            val result = try { verifyJoinMaster(master) } finally { busy = false }
            onDone(result)
        }
    }

    private fun cacheVaultKey(vk: ByteArray) {
        securePut("vault_key", bytesToB64(vk))
        setQuickUnlockAvailable(true)
    }

    /** 自动生物识别闸门：每次锁定后只放行一次，lock() 时重置 */
    fun takeAutoBioAttempt(): Boolean {
        if (autoBioAttempted) return false
        autoBioAttempted = true
        return true
    }

    /** 锁定：擦除内存中的 vault key 与会话；手动锁定时要求重新选择解锁方式 */
    fun lock(manual: Boolean = false) {
        if (manual) unlockChoiceRequired = true

        autoBioAttempted = false
        // The key bytes are zeroed before the reference is dropped, so any other holder of this
        // same array also sees zeros.
        session?.vk?.fill(0)
        session = null; userSession = null
        setVault(emptyVault())
        setAccountSetupStep(0)
        setAccountSetupTotal(0)
        // NEED_SETUP only when there is neither a user file nor a created account. Otherwise
        // LOCKED.
        setStatus(if (!hasUserFile() && !AccountStore.current.created) AppStatus.NEED_SETUP else AppStatus.LOCKED)
    }

    /** 最近一次用户操作的时间戳 */
    var lastActivityMs: Long = 0L
    fun noteActivity() { lastActivityMs = nowMillis() }

    fun markOobeLoginFlow() { oobeLoginFlow = true }
    fun clearOobeLoginFlow() { oobeLoginFlow = false }

    /** 当前打开的模态对话框数量 */
    var modalCount = 0; private set
    fun modalOpened() { modalCount++ }
    /**
     * Stays at zero on an unbalanced close.
     */
    fun modalClosed() { if (modalCount > 0) modalCount-- }

    /** 清除 PIN、缓存的 vault key 并关闭生物识别 */
    fun clearQuickUnlock() {
        removePin()
        secureRemove("vault_key")
        setQuickUnlockAvailable(false)
        SettingsStore.update { it.biometricEnabled = false }
    }

    /**
     * Same value as masterRotatedLocked, which applyMasterRotated sets.
     */
    val reauthRequired: Boolean get() = masterRotatedLocked

    /** 标记本机已被当前账户踢出并提示 */
    fun markKicked() {
        // Records the kick in the registry. kickNotice below only shows the notice.
        AccountRegistry.markKicked(DataDir.accountCode)
        setDemotedNotice(true)
        flushUiState()
    }

    fun kickNotice() {
        setDemotedNotice(true)
        flushUiState()
    }

    /** 降级为本地模式：按需轮换本地 vault key，清除同步配置与相关密钥。
     *  返回错误文案，null 表示成功。 */
    fun demoteToLocal(notify: Boolean = true, master: String = ""): String? {
        // Rotation runs when notifying or when a master is given. A silent call without a master
        // skips it. A rotation error returns before any setting or key is cleared.
        if (notify || master.isNotBlank()) {
            rotateLocalVaultKey(master)?.let { return it }
        }
        AccountRegistry.clearKicked(DataDir.accountCode)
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
        if (notify) setDemotedNotice(true)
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
            val result = try { demoteToLocal(master = master) } finally { busy = false }
            onDone(result)
        }
    }

    /** 记下账户密码已轮换，待 applyMasterRotated 生效 */
    fun markMasterRotated() {
        // Sets the flag once. No-op while already locked or already pending.
        if (!masterRotatedLocked && !pendingMasterRotated) {
            setPendingMasterRotated(true)
            flushUiState()
        }
    }

    /** 应用待处理的账户密码轮换：持久锁定并要求重新认证 */
    fun applyMasterRotated() {
        if (pendingMasterRotated) {
            setPendingMasterRotated(false)
            // Persisted in settings as well, so the lock holds across restarts. lock() must run
            // first because it sets LOCKED, which is then replaced by NEED_REAUTH.
            if (!masterRotatedLocked) {
                setMasterRotatedLocked(true)
                SettingsStore.update { it.masterRotatedLocked = true }
                lock()
                setStatus(AppStatus.NEED_REAUTH)
                setMasterChangedNotice(true)
                flushUiState()
            }
        }
    }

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
        SyncManager.beginAccountSwitch()
        // endAccountSwitch runs even if performExitToWizard throws, so the switch never stays
        // open.
        try {
            performExitToWizard()
        } finally {
            SyncManager.endAccountSwitch()
        }
    }
}
