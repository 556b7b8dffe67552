package com.solvevel.shared.storage

import kotlinx.serialization.Serializable

/** Registry of the accounts on this device (accounts.json). */
@Serializable
data class AccountsRegistry(
    val current: String = "",                 // code of the current account
    val accounts: List<AccountEntry> = emptyList()
)
