package com.solvevel.shared.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.KekSpec
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.passwordPolicyError
import com.solvevel.shared.crypto.codeToPepper
import com.solvevel.shared.crypto.parseUserFile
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
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.sync.randomAccountCode
import com.solvevel.shared.ui.platformDeviceModel
import com.solvevel.shared.ui.isDesktopPlatform
import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.emptyVault

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 应用全局状态：进程内单例 object，用 Compose 的可观察状态（mutableStateOf）驱动重组。
 *
 * 职责：开机恢复账户选择 → 创建/解锁/锁定会话 → 持有解了密的库 → 密钥轮转。
 */
object AppState {

    // 当前解开的库会话（含库密钥 vk）。
    private var session: VaultSession? = null

    // 后台作用域：耗时的密钥运算不占主线程。
    private val ioScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    // 当前账户身份会话（解锁后在内存里）。
    private var userSession: UserSession? = null

    // 对话框里发起的 PIN 流程标记。
    private var dialogFlowPin = false
    // 每次启动只自动尝试一次系统 PIN/生物识别。
    private var autoBioAttempted = false
    // 真正冷启（首次 boot）才做账户折叠。
    private var coldBootDone = false

    /**
     * While busy the call is dropped and onDone is never invoked. busy is cleared in finally so a
     * throwing changeMaster cannot leave it stuck; onDone runs on a Default dispatcher thread, not
     * the UI thread.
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
        passwordPolicyError(newMaster)?.let { return it }
        val pepper = codeToPepper(code) ?: return "账户密钥格式不对（52 位字母数字，可带横杠）"
        val userText = readText(userFilePath()) ?: return "本机没有账户身份文件，没法用密钥找回"
        val parsed = parseUserFile(userText) ?: return "账户身份文件读不出来"
        val opened = openUserWithRecovery(parsed, pepper) ?: return "账户密钥不对"

        // The rebound session carries the recovery pepper and the trusted-device profile so
        // changeUserMaster can re-wrap the identity under the new master.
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
        // A fresh pepper becomes the new Recovery Code, surfaced through pendingRecoveryCode
        // below.
        val newPepper = randomPepper()
        val newUserText = changeUserMaster(
            rebound, newMaster, newPepper, deviceId, publicKey, DeviceIdentity.privateKey()
        ) ?: return "改写账户身份失败"

        // 库文件存在时只留本机设备槽重建。
        val vaultText = readText(vaultFilePath())
        // The rebuilt vault keeps a single slot, this device's, so it stays openable with
        // opened.vk. It is written before the identity file, so a vault failure returns with the
        // identity file untouched.
        if (vaultText != null) {
            val parsedVault = parseVaultFile(vaultText) ?: return "库文件读不出来"
            val rebuilt = rebuildVaultFile(
                parsedVault,
                parsedVault.kekSpec,
                parsedVault.salt,
                listOf(deviceEntry(opened.vk, deviceId, publicKey)),
            )
            if (!writeText(vaultFilePath(), rebuilt)) return "写入库文件失败"
        }
        if (!writeText(userFilePath(), newUserText)) return "写入账户身份失败"

        markIdentityDirty()
        cachePepper(newPepper)
        cacheVaultKey(opened.vk)
        // If the fresh text cannot be re-parsed or reopened, the pre-reset parse and the rebound
        // session are used instead.
        val reparsed = parseUserFile(newUserText) ?: parsed
        val reopened = openUserWithMaster(reparsed, newMaster, newPepper) ?: rebound
        pendingRecoveryCode = pepperToCode(newPepper)
        finishUserUnlock(reparsed, reopened)
        return null
    }

    fun resetMasterWithRecoveryAsync(code: String, newMaster: String, onDone: (String?) -> Unit = {}) {
        // Unlike changeMasterAsync, a busy call still reports back, with a message.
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

    fun verifyMasterAsync(master: String, onDone: (Boolean) -> Unit) {
        // A busy call reports false, the same result as a wrong master.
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
        // Sources are tried in order and the first hit wins. A profile pepper is used only if it
        // decodes to exactly 32 bytes. Device-slot read errors are swallowed so the secure-storage
        // fallback is still reached.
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

    var lastSaveOk by mutableStateOf(true)

    // 启动：准备目录 → 读本地账户身份 → 加载设备/应用设置 → 决定登录状态。
    fun boot() {
        // 切账户时显式擦掉旧会话密钥，别只靠 GC（ByteArray 的 vk）。
        session?.vk?.fill(0); session = null; userSession = null
        // Every per-session flag is reset because boot() also runs on an account switch, not only
        // at process start.
        vault = emptyVault()
        pendingRecoveryCode = ""
        joinMasterGate = false
        accountSetupTotal = 0; accountSetupStep = 0
        pinPromptPending = false; setupFlowPin = false; dialogFlowPin = false
        setupFlowBiometric = false; biometricPromptPending = false
        autoBioAttempted = false

        AccountRegistry.migrateLegacyIfNeeded()
        // 只在真正冷启（首次 boot）时做一次账户折叠。
        if (!coldBootDone) {
            // coldBootDone lives for the process, so later boots never fold accounts.
            coldBootDone = true
            AccountRegistry.pruneEmptyAccounts()
            val cur = AccountRegistry.currentCode()
            val curAcct = AccountRegistry.list().firstOrNull { it.code == cur }
            // 当前账户无本地库但登记里有别的有数据账户 → 切到最近用过的那个。pending 占位不参与折叠。
            if (cur != null && curAcct != null && !curAcct.pending && !AccountRegistry.hasLocalData(cur)) {
                // The account with the largest lastUsed wins. If none has local data, the current
                // account is kept.
                val withData = AccountRegistry.list()
                    .filter { !it.pending && AccountRegistry.hasLocalData(it.code) }
                    .maxByOrNull { it.lastUsed }
                if (withData != null) AccountRegistry.setCurrent(withData.code)
            }
        }
        // This runs after the fold, so it receives the account the fold may have switched to.
        DataDir.setAccountCode(AccountRegistry.currentCode())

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
        // A missing or non-numeric value gives 0. Otherwise the length is clamped, e.g. "4" → 6
        // and "20" → 16.
        pinLength = secureGet("pin_len")?.toIntOrNull()?.coerceIn(6, 16) ?: 0

        // 改主密后落下的「强制重新登录」锁，冷启后还锁着就保持。
        masterRotatedLocked = SettingsStore.current.masterRotatedLocked
        pendingMasterRotated = false

        // 存量降级标记：补做一次降级。
        if (SettingsStore.current.deviceDowngraded) {
            ErrorLog.report(IllegalStateException("boot: 存量 deviceDowngraded 标记 → 补一次降级（之后该标记会被清掉）"))
            // Runs before status is chosen, so the demotion is in place before any unlock.
            demoteToLocal(false)
        }

        // 启动按「账户身份文件 + AccountStore」判断账户是否已创建，不读正文。
        status = when {
            // The reauth lock takes precedence. NEED_SETUP requires both no identity file and no
            // created flag.
            masterRotatedLocked -> AppStatus.NEED_REAUTH  // 被设备改了口令：免密入口得先登录一次
            !hasUserFile() && !AccountStore.current.created -> AppStatus.NEED_SETUP
            else -> AppStatus.LOCKED
        }
    }

    private fun defaultDeviceName(): String {
        // A throwing or blank model lookup falls back to a generic name.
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
        // A master under 8 characters returns silently, with no status change.
        if (master.length < 8) return
        // 账户码：已在设置记着就沿用，否则现场生成。
        val code = SettingsStore.current.accountCode.ifBlank { randomAccountCode() }
        val v = emptyVault()
        // The vault key is 32 random bytes and the salt is 16. The vault gets both a password slot
        // and this device's slot.
        val vk = randomBytes(32)
        val vaultSalt = randomBytes(16)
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
        // On a write failure nothing is cached and the account is not marked created.
        if (!writeText(vaultFilePath(), vaultBlob)) return
        cacheVaultKey(vk)
        AccountStore.update { it.created = true; it.accountName = accountName }
        SettingsStore.update {
            it.accountName = accountName
            it.accountCode = code
            // The folder name is the account code itself.
            it.accountFolder = code
        }
        vault = v
        session = vaultSession
        markUnlocked()
    }

}
