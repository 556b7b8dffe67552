package com.solvevel.shared.ui

/**
 * A single global-search match. Token-domain hits carry [tokenDomain] = true and may
 * have a null [accountId].
 */
data class SearchHit(
    val platformId: String,
    val title: String,
    val tokenDomain: Boolean,
    val accountId: String?,
    // Human-readable platform label; empty by default.
    val platformName: String = "",
)
