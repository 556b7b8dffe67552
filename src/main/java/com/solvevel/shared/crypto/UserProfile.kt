package com.solvevel.shared.crypto

import kotlinx.serialization.Serializable

/** 账户资料：账户文件加密正文里的内容。 */
@Serializable
data class UserProfile(
    val userId: String = "",
    val displayName: String = "",
    val accountCode: String = "",
    val avatar: String = "",
    /** 账户 pepper（base64），账户码由它编码而来。 */
    val pepper: String = "",
    val createdAt: Long = 0,
    val devices: List<UserDeviceRec> = emptyList(),
    /** 已移除设备的墓碑。 */
    val removedDevices: List<RemovedDevice> = emptyList(),
)
