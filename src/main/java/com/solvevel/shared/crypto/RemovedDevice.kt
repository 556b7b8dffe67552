package com.solvevel.shared.crypto

import kotlinx.serialization.Serializable

/** 已移除设备的记录：设备 ID 与移除时间。 */

@Serializable
data class RemovedDevice(
    val deviceId: String = "",
    val at: Long = 0L,
)
