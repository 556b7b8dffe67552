package com.solvevel.shared.storage

import kotlinx.serialization.Serializable

/** Один аккаунт на устройстве. */
@Serializable
data class AccountEntry(
    val code: String,        // код аккаунта, он же имя папки в accounts/
    val name: String = "",   // имя пользователя
    val lastUsed: Long = 0L, // время последнего использования
    val pending: Boolean = false,
    val kicked: Boolean = false
)
