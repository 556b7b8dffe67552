package com.solvevel.shared.state

import kotlinx.serialization.Serializable

/**
 * Persisted settings. Every field has a default, so missing keys fall back to it
 * on decode and fields still at their default are left out on encode.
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
