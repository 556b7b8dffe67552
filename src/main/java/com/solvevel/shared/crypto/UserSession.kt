package com.solvevel.shared.crypto

/** 已打开的账户会话。 */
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
    /** 写入（签名）账户文件的设备 ID。 */
    val writerDeviceId: String = "",
)
