package com.solvevel.shared.state

import androidx.compose.runtime.mutableStateOf
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.createUserFile
import com.solvevel.shared.crypto.deviceEntry
import com.solvevel.shared.crypto.passwordEntryWithKek
import com.solvevel.shared.crypto.pepperToCode
import com.solvevel.shared.crypto.repackVault
import com.solvevel.shared.storage.AccountEntry
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.accountDirOf
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.storage.bytesToB64
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.storage.deleteDir
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.webdavListAccounts
import com.solvevel.shared.sync.isAccountCode
import com.solvevel.shared.sync.randomAccountCode
import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.emptyVault

object AppState {
    private var session: VaultSession? = null
    private var userSession: UserSession? = null

    fun registerUser(displayName: String, master: String, preferredCode: String): RegisterResult {
        if (master.length < 8) return RegisterResult(false, error = "账户密码至少 8 位")
        if (hasUserFile()) return RegisterResult(false, error = "本机已有用户文件")
        // 云端已占用的账户代码，新代码不能和它们重复；连不上 WebDAV 时按空集合处理
        val taken = runCatching {
            // Entries with a blank second value are dropped; a null list or any failure gives an
            // empty set, so codes already on the server but unlisted are not avoided.
            webdavListAccounts()?.mapNotNull { it.second.takeIf(String::isNotBlank) }?.toSet()
        }.getOrNull() ?: emptySet()
        // A non-blank preferredCode is used as is and is not checked against taken.
        val code = preferredCode.ifBlank { randomAccountCode { it in taken } }
        val deviceId = DeviceIdentity.deviceId()
        val pub = DeviceIdentity.publicKey()
        val priv = DeviceIdentity.privateKey()
        val captured = runCatching {
            createUserFile(master, displayName.trim(), code, deviceId, SettingsStore.current.deviceName, pub, priv)
        }.getOrElse { return RegisterResult(false, error = describeUnlockFailure(it)) }
        val s = captured.session
        // The pepper is checked before anything is written, so a missing pepper leaves no files
        // behind.
        val pepper = s.pepper ?: return RegisterResult(false, error = "生成账户密钥失败")
        // The user file is written before the vault file; the in-memory sessions below are set
        // only once both writes succeed.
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
        securePut("user_pepper", bytesToB64(pepper))
    }

    fun cachedPepper(): ByteArray? = secureGet("user_pepper")?.let(::b64ToBytes)

    // 标记身份信息待同步，并通知同步有本地改动
    fun markIdentityDirty() {
        // The settings are written only when the flag is not already set; noteLocalChange runs
        // either way.
        if (!SettingsStore.current.identityDirty) SettingsStore.update { it.identityDirty = true }
        SyncManager.noteLocalChange()
    }

    // 记下云端的盐值，并清除待同步标记；已一致时不写
    fun noteIdentitySalt(salt: ByteArray) {
        val b64 = bytesToB64(salt)
        // The write is skipped only when the salt matches and nothing is pending; otherwise both
        // fields are written and the dirty flag is cleared.
        if (SettingsStore.current.cloudSalt == b64 && !SettingsStore.current.identityDirty) return
        SettingsStore.update { it.cloudSalt = b64; it.identityDirty = false }
    }

    // ── 多账户 ─────────────────────────

    private val addAccountDialogOpenState = mutableStateOf(false)
    private val accountOpBusyState = mutableStateOf(false)

    var addAccountDialogOpen: Boolean
        get() = addAccountDialogOpenState.value
        private set(isOpen) { addAccountDialogOpenState.value = isOpen }

    fun openAddAccountDialog() { addAccountDialogOpen = true }

    fun closeAddAccountDialog() { addAccountDialogOpen = false }

    var accountOpBusy: Boolean
        get() = accountOpBusyState.value
        internal set(isBusy) { accountOpBusyState.value = isBusy }

    // 切换账户：先锁住现用的，再换目录并重新启动
    fun switchAccount(code: String): Boolean {
        // Switching to the account already in use does nothing and does not lock it.
        if (code == DataDir.accountCode) return false
        if (!SyncManager.tryBeginAccountSwitch()) return false

        // endAccountSwitch is in finally, so the switch gate is released even if lock or boot
        // throws; accountSwitchSeq advances only after boot returns.
        try {
            lock()
            AccountRegistry.current = code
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
        if (code.isBlank()) return "没有指定账户"
        if (code == DataDir.accountCode) return "不能删除当前正在使用的账户"
        if (AccountRegistry.list().none { it.code == code }) return "本机没有这个账户"
        if (!SyncManager.tryBeginAccountSwitch()) return "正在同步，请稍候再删除"

        try {
            val keep = DataDir.accountCode
            // 安全存储按当前账户目录取键，先临时切到要删的账户
            DataDir.accountCode = code
            try {
                listOf("master", "webdav_pass", "vault_key", "user_pepper", "pin_salt", "pin_wrapped", "pin_len", "pending_recovery")
                    .forEach(::secureRemove)
            } finally {
                DataDir.accountCode = keep
            }
            // Keys go first, then the directory, then the registry entry.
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
            // This compares against AccountRegistry.data.current, not DataDir.accountCode.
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
        AccountRegistry.migrateLegacyIfNeeded()
        val snapshot = HomeSnapshot.take()
        // The code only has to be unique among locally registered accounts.
        val code = randomAccountCode { AccountRegistry.list().any { e -> e.code == it } }
        // 登记在册
        AccountRegistry.add(code, displayName.trim(), true)
        snapshot.switchTo(code)
        // 没能切到新账户的目录就回滚并中止
        if (DataDir.accountCode != code) {
            rollbackNewAccount(code, snapshot.code)
            snapshot.restore()
            return "账户目录未就位，已中止创建（没有改动任何数据），请重试"
        }
        // This runs inside the new account's directory, and the registry code is passed as
        // preferredCode so both codes are the same.
        val result = registerUser(displayName, master, code)
        if (!result.ok) {
            rollbackNewAccount(code, snapshot.code)
            snapshot.restore()
            return result.error
        }
        // webdav 为 null 时只在本地使用
        if (webdav != null) {
            SettingsStore.update { it.allowInsecureWebdav = allowInsecure }
            com.solvevel.shared.sync.WebdavJoin.saveCredentials(webdav.first, webdav.second, webdav.third)
            // 同步一次，失败也不影响创建
            runCatching { SyncManager.syncNowBlocking(true) }
        }
        // The recovery code is stashed while the new account is still current.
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
        val code = accountCode.trim()
        if (code.isEmpty()) return "请输入账户代码"
        if (!isAccountCode(code)) return "账户代码是 8 位数字"
        if (code == DataDir.accountCode) return "这就是当前正在使用的账户，不用再登录一次"
        // 本机已有这个账户就让用户直接切换
        AccountRegistry.list().firstOrNull { it.code == code }?.let {
            return "本机已经有这个账户了（${AccountRegistry.nameOf(code)}），回到账户清单直接切换它"
        }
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
        // This can only turn the insecure flag on, never off.
        if (allowInsecure && !SettingsStore.current.allowInsecureWebdav) {
            SettingsStore.update { it.allowInsecureWebdav = true }
        }
        // 入网前先保存 WebDAV 凭据
        com.solvevel.shared.sync.WebdavJoin.saveCredentials(url, user, pass)
        // 入网时沿用账户代码；失败就回滚
        val err = com.solvevel.shared.sync.WebdavJoin.join(master, code, createIfMissing = true, accountCode = code)
        if (err != null) {
            rollbackNewAccount(code, snapshot.code)
            snapshot.restore()
            return err
        }
        // 用同步下来的账户名给登记项命名
        AccountRegistry.rename(code, SettingsStore.current.accountName)
        snapshot.restore()
        return null
    }

}
