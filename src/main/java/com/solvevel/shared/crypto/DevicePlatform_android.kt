package com.solvevel.shared.crypto

/**
 * This must match the "android" case in platformDisplayName.
 */
actual fun currentPlatformCode(): String = "android"
