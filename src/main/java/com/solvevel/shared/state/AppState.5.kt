package com.solvevel.shared.state

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.ParsedUserFile
import com.solvevel.shared.crypto.UserDeviceRec
import com.solvevel.shared.crypto.UserProfile
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.b64Encode
import com.solvevel.shared.crypto.currentPlatformCode
import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.deviceEntry
import com.solvevel.shared.crypto.ensureDeviceSlot
import com.solvevel.shared.crypto.openUserWithMaster
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.crypto.randomBytes
import com.solvevel.shared.crypto.randomPepper
import com.solvevel.shared.crypto.randomUserId
import com.solvevel.shared.crypto.repackVault
import com.solvevel.shared.crypto.unwrapWithMaster
import com.solvevel.shared.crypto.USER_KDF_DEFAULT
import com.solvevel.shared.crypto.withEntry
import com.solvevel.shared.crypto.changeUserMaster
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.util.perfLog
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.emptyVault

/**
 * 全局运行状态
 */
object AppState {

    // 会话（VK 在内存）
    private var session: VaultSession? = null
    private var userSession: UserSession? = null     // v3 身份文件会话

    // ---- v3 身份文件登录（主密码）----

    /** 用用户身份文件和主密码解锁（v3） */
    private fun unlockWithUserFileMaster(master: String): UnlockResult {
        // Checked before any file read or key derivation, so no password is tested during
        // cooldown.
        cooldownResult()?.let { return it }
        val text = readText(userFilePath())
            ?: return UnlockResult(false, false, "用户文件缺失")
        val parsed = parseUserFile(text) ?: return UnlockResult(false, false, "这不是当前版本的身份文件（需要 PMU1）")
        val pepper = secureGet("user_pepper")?.let { b64ToBytes(it) }
        val tKek0 = nowMillis()
        val u = openUserWithMaster(parsed, master, pepper)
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
        val updated = ensureDeviceSlot(
            parsed, opened, deviceId, publicKey, DeviceIdentity.privateKey(),
            SettingsStore.current.deviceName, pepper = opened.pepper ?: cachedPepper()
        )
        // A null result means the slot already exists, so the opened session is used and the user
        // file is not rewritten.
        val uFinal = updated?.second ?: opened
        if (updated != null) writeText(userFilePath(), updated.first)

        // 解密库文件（无库文件 → 新建空库）
        val vaultText = readText(vaultFilePath())
        val newSession: VaultSession
        if (vaultText == null) {
            val vaultKeyring = listOf(deviceEntry(uFinal.vk, deviceId, publicKey))
            newSession = VaultSession(uFinal.vk, uFinal.kekSpec, uFinal.salt, vaultKeyring)
            // Vault state is set only after the new empty vault is written. A failed write aborts
            // before any session exists.
            if (writeText(vaultFilePath(), repackVault(newSession, jsonCodec.encodeToString(Vault.serializer(), emptyVault())))) setVault(emptyVault())
            else return UnlockResult(false, false, "写入库文件失败")
        } else {
            val parsedVault = parseVaultFile(vaultText) ?: return UnlockResult(false, false, "这不是当前版本的库文件（需要 PMV2）")
            val body = decryptBody(parsedVault, uFinal.vk) ?: return UnlockResult(false, false, "这个库跟本机用户不匹配")
            val decoded = runCatching { jsonCodec.decodeFromString(Vault.serializer(), body) }
            if (decoded.isFailure) return UnlockResult(false, false, "库正文解析失败")
            setVault(decoded.getOrThrow())
            val vk = uFinal.vk
            // 类型 1 = 设备槽
            val keyring = if (parsedVault.entries.any { it.type == 1 && it.id == deviceId })
                parsedVault.entries else withEntry(parsedVault.entries, deviceEntry(vk, deviceId, publicKey))
            newSession = VaultSession(vk, parsedVault.kekSpec, parsedVault.salt, keyring)
        }

        // Session state changes only after the vault body has decoded. Every earlier return leaves
        // the previous state untouched.
        session = newSession
        userSession = uFinal
        clearAuthFailures()
        cacheVaultKey(uFinal.vk)
        uFinal.pepper?.let { cachePepper(it) }
        TrustStore.syncFromProfile(uFinal.profile.devices)   // 配对设备以 profile.devices 为准
        flushPendingProfileAvatar(); syncAvatarFromProfile() // 有待传本机头像则合入 profile 并刷新外显
        AccountStore.update {
            it.created = true
            // These fields are filled only when blank, so local values are never overwritten.
            if (it.userId.isBlank()) it.userId = uFinal.userId
            if (it.accountName.isBlank()) it.accountName = uFinal.profile.displayName
        }
        SettingsStore.update { s ->
            if (uFinal.profile.accountCode.isNotBlank()) s.accountCode = uFinal.profile.accountCode
            if (s.accountFolder.isBlank()) s.accountFolder = uFinal.profile.accountCode
        }
        setUnlockChoiceRequired(false)
        bumpIdentity()
        // Marked unlocked last, after the session, caches and stores are all updated.
        markUnlocked()
        return UnlockResult(true)
    }

    /**
     * 若尚无身份文件（旧 v2 账号），用本次主密码建立 v3 身份文件与 pepper。
     */
    private fun migrateToUserFile(master: String) {
        // Runs at most once, since the user file's existence stops any later call.
        if (hasUserFile()) return
        val s = session ?: return
        val pepper = randomPepper()
        // Keeps the existing account userId so the new identity file matches the stored account.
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
        // A fresh identity starts at revision 1 with a new random 16-byte salt and reuses the
        // current vault key.
        val template = UserSession(uid, 1, now, s.vk, pepper, USER_KDF_DEFAULT,
            randomBytes(16), emptyList(), profile, null, deviceId)
        // Any failure, thrown or null, abandons migration and writes nothing.
        val result = runCatching {
            changeUserMaster(template, master, pepper, deviceId, DeviceIdentity.publicKey(), DeviceIdentity.privateKey())
        }.getOrNull() ?: return
        // The pepper is cached only after the file is on disk, so a failed write leaves no pepper
        // pointing at a missing file.
        if (!writeText(userFilePath(), result)) return
        markIdentityDirty()
        cachePepper(pepper)
        // Reopens the file just written so userSession matches its stored form.
        parseUserFile(result)?.let { userSession = openUserWithMaster(it, master, pepper) }
        AccountStore.update { if (it.userId.isBlank()) it.userId = uid }
    }

    private fun userProfileWithTrusted(profile: UserProfile): UserProfile {
        val selfId = DeviceIdentity.deviceId()
        // Existing profile entries win on a duplicate id. Trusted devices are added except this
        // device, and this device is added last if it is absent.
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
        val remain = AccountStore.current.lockUntil - nowMillis()
        // Rounds up to whole seconds, so 1,500 ms left reports 2 and 1 ms left reports 1. A caller
        // never sees 0 while still locked.
        return if (remain > 0) (remain + 999) / 1000 else 0L
    }

    private fun registerAuthFailure() {
        val now = nowMillis()
        val meta = AccountStore.current
        // 冷却期已过（上次输错的时间已超出窗口）则从 1 重计，不让久违的误输立刻进冷却
        val freshStart = meta.lockUntil > 0 && now - meta.lockUntil > 600_000L
        val n = if (freshStart) 1 else meta.failCount + 1
        // Failures 1–3 cost nothing. The 4th waits 1 s, the 5th 5 s, the 6th 15 s, and the 7th and
        // later 60 s each.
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
        // Skips the persisted write when nothing is recorded, so a normal unlock does not rewrite
        // the account store.
        if (AccountStore.current.failCount == 0 && AccountStore.current.lockUntil == 0L) return
        AccountStore.update { it.failCount = 0; it.lockUntil = 0 }
    }

    private fun cooldownResult(): UnlockResult? {
        val cd = authCooldownSec()
        return if (cd > 0) UnlockResult(false, false, "连续输错后的冷却中，还有 $cd 秒可再试（这期间不会验证密码）") else null
    }

    /** 用库文件和主密码解锁。 */
    private fun unlockWithVaultFile(master: String): UnlockResult {
        // 暴力破解防护：冷却期内直接拒绝，跳过派生与认主
        cooldownResult()?.let { return it }
        val t0 = nowMillis()
        val text = readText(vaultFilePath())
            ?: return UnlockResult(false, false, "库文件缺失")
        val tRead = nowMillis(); perfLog("unlock: 读文件 ${tRead - t0}ms")
        val parsed = parseVaultFile(text)
            ?: return UnlockResult(false, false, "这不是当前版本的库文件（需要 PMV2）")
        // 用主密码解开 VK
        val unwrapped = unwrapWithMaster(parsed, master)
            ?: run {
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
        val hasDeviceSlot = entries.any { it.type == 1 && it.id == did }
        // The missing slot goes only into the in-memory keyring.
        if (!hasDeviceSlot) entries = withEntry(entries, deviceEntry(vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey()))
        setVault(jsonCodec.decodeFromString(Vault.serializer(), body))
        session = VaultSession(vk, parsed.kekSpec, parsed.salt, entries, unwrapped.kek)
        clearAuthFailures()
        val tParse = nowMillis()
        cacheVaultKey(vk)
        setUnlockChoiceRequired(false)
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
        // Any Throwable from the inner unlock becomes a failed result carrying a described
        // message.
        try {
            return unlockWithDeviceKeyInner()
        } catch (e: Throwable) {
            val m = describeUnlockFailure(e)
            return UnlockResult(false, true, m)
        }
    }

}
