package com.solvevel.shared.crypto

import kotlinx.serialization.Serializable

/** Содержимое профиля пользователя. */
@Serializable
data class UserProfile(
    val userId: String = "",
    val displayName: String = "",
    val accountCode: String = "",
    val avatar: String = "",
    /** Пепер профиля. */
    val pepper: String = "",
    val createdAt: Long = 0,
    val devices: List<UserDeviceRec> = emptyList(),
    /** Удалённые устройства. */
    val removedDevices: List<RemovedDevice> = emptyList(),
)
