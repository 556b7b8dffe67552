package com.solvevel.shared.state

import kotlinx.serialization.Serializable

/**
 * Information about a trusted (paired) device.
 */
@Serializable
data class TrustedDevice(
    val deviceId: String,
    val name: String,
    val publicKey: String,
    val pairedAt: Long = 0,
    val lastSyncAt: Long = 0,
    val platform: String = "",
)
