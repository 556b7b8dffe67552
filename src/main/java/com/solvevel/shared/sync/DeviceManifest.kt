package com.solvevel.shared.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-device manifest metadata. */
@Serializable
internal class DeviceManifest(
    val device: String = "",
    val name: String = "",
    @SerialName("ts") val at: Long = 0,
    val live: Int = 0,
    val trashed: Int = 0,
)
