package com.solvevel.shared.crypto

/** Активная сессия пользователя. */
class UserSession(
    val userId: String,
    val rev: Long,
    val updatedAt: Long,
    val vk: ByteArray,
    val pepper: ByteArray?,
    val kekSpec: KekSpec,
    val salt: ByteArray,
    val entries: List<UserEntry>,
    val profile: UserProfile,
    val passwordKek: ByteArray? = null,
    /** Идентификатор устройства, записавшего данные. */
    val writerDeviceId: String = "",
)
