package com.solvevel.shared.vault

import com.solvevel.shared.crypto.TotpConfig
import kotlinx.serialization.Serializable

/**
 * One vault item: a card with the fixed fields the client knows.
 */
@Serializable
data class VaultItem(
    val id: String,
    val kind: ItemKind = ItemKind.ENTRY,
    val parentId: String? = null,       // id of the containing item, null = top level
    val title: String = "",
    val username: String = "",
    val password: String = "",
    val pwSetAt: Long = 0L,             // when the password was last set
    val pwHistory: List<PwStamp> = emptyList(), // earlier passwords; empty/omitted = none
    val url: String = "",               // the row's link; empty/omitted = none
    val note: String = "",              // free-form note, empty by default
    val sortKey: Long = 0L,             // order among siblings
    val updatedAt: Long = 0L,
    // ── tombstone ──
    val deleted: Boolean = false,
    val deletedAt: Long = 0L,
    // TOTP config; null = no active code.
    val totp: TotpConfig? = null,
    // this entry stands for a host that signs in with tokens.
    val tokenHost: Boolean = false,
)
