package com.solvevel.shared.storage

import kotlinx.serialization.Serializable

/** One account on this device. */
@Serializable
data class AccountEntry(
    val code: String,        // account code, also its folder name under accounts/
    val name: String = "",   // user name
    val lastUsed: Long = 0L, // time of last use
    val pending: Boolean = false,
    val kicked: Boolean = false
)
