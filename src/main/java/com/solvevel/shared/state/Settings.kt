/*
 * Holds the shared JSON codec and the persisted settings model, plus helpers that encode a vault
 * or a single item and decode an item. The local-account checks read webdavUrl and webdavUser, and
 * an account counts as local only when both are blank. For the signed-in account the in-memory
 * settings from SettingsStore are used. For any other account, its settings.json is read instead.
 */
package com.solvevel.shared.state

import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.accountDirOf
import com.solvevel.shared.storage.joinPath
import com.solvevel.shared.storage.readText
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.VaultItem
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped on decode, and fields at their default values are still written out.
 */
val jsonCodec: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun encodeVaultJson(items: List<VaultItem>): String =
    jsonCodec.encodeToString(Vault.serializer(), Vault(items = items))

fun encodeItemJson(item: VaultItem): String =
    jsonCodec.encodeToString(VaultItem.serializer(), item)

/**
 * Any parse or shape error yields null instead of throwing, so callers must handle a missing item.
 */
fun decodeItemJson(text: String): VaultItem? = try {
    jsonCodec.decodeFromString(VaultItem.serializer(), text)
} catch (_: Exception) { null }

/** 当前账号是否为本地账号（未配置 WebDAV 账号设置 => 本地密码库）。 */
fun isLocalAccount(): Boolean =
    SettingsStore.current.let { it.webdavUrl.isBlank() && it.webdavUser.isBlank() }

/** 按数字账号判断是否为本地账号（读其 settings.json；非当前登录账号也可判断）。 */
fun isLocalAccount(code: String): Boolean {
    // The signed-in account is judged from the in-memory settings rather than its file.
    if (DataDir.accountCode == code) return isLocalAccount()
    // A missing settings file counts as a local account.
    val text = readText(joinPath(accountDirOf(code), "settings.json")) ?: return true
    val s = try {
        jsonCodec.decodeFromString(Settings.serializer(), text)
    } catch (_: Exception) { return true }
    return s.webdavUrl.isBlank() && s.webdavUser.isBlank()
}

/**
 * Persisted settings. Every field has a default, so missing keys fall back to it
 * on decode; jsonCodec writes every field, defaults included.
 */
@Serializable
data class Settings(
    var themeMode: Int = 0,
    var themeColor: String = "#29B6F6",
    var themeCustom: Boolean = false,
    var pureBlack: Boolean = false,
    var micaOn: Boolean = true,
    var blurOn: Boolean = true,
    var micaAlt: Boolean = false,
    var backdrop: String = "",
    var closeToTray: Boolean = true,
    var launchOnBoot: Boolean = false,
    var lockTimeoutSec: Int = 60,
    var lockOnLeave: Boolean = true,
    var biometricEnabled: Boolean = false,
    var pinFailCount: Int = 0,
    var lastUnlockMethod: String = "",
    var hapticMode: Int = 0,
    var accountName: String = "",
    var pendingProfileName: String = "",
    var pendingProfileAvatar: String = "",
    var accountCode: String = "",
    var accountFolder: String = "",
    var deviceName: String = "",
    var webdavUrl: String = "",
    var webdavUser: String = "",
    var allowInsecureWebdav: Boolean = false,
    var syncEnabled: Boolean = false,
    var webdavAutoSync: Boolean = true,
    var syncOnStartup: Boolean = true,
    var syncIntervalMin: Int = 30,
    var lastSyncAt: Long = 0,
    var masterRotatedLocked: Boolean = false,
    var identityDirty: Boolean = false,
    var cloudSalt: String = "",
    var deviceDowngraded: Boolean = false,
)
