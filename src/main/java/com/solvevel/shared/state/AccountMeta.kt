/*
 * Serializable account record: creation flag, name, user id, failure count and lock time.
 */
package com.solvevel.shared.state

import kotlinx.serialization.Serializable

@Serializable
data class AccountMeta(
    var created: Boolean = false,
    var accountName: String = "",
    var userId: String = "",
    var failCount: Int = 0,
    var lockUntil: Long = 0L,
)
