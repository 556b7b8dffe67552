package com.solvevel.shared.storage

import kotlinx.serialization.Serializable

/** Реестр аккаунтов на устройстве (accounts.json). */
@Serializable
data class AccountsRegistry(
    val current: String = "",                 // код текущего аккаунта
    val accounts: List<AccountEntry> = emptyList()
)
