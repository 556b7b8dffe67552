/*
 * A serializable record of one device registered to a user, with every field defaulting to empty
 * or zero.
 */
package com.solvevel.shared.crypto

import kotlinx.serialization.Serializable

@Serializable
class UserDeviceRec(
    val deviceId: String = "",
    val name: String = "",
    val pubKey: String = "",
    val addedAt: Long = 0L,
    val platform: String = "",
)
