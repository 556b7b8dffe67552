package com.solvevel.shared.vault

import com.solvevel.shared.crypto.TotpConfig
import kotlinx.serialization.Serializable

/**
 * Un elemento del vault: una card con campi fissi noti al client.
 */
@Serializable
data class VaultItem(
    val id: String,
    val kind: ItemKind = ItemKind.ENTRY,
    val parentId: String? = null,       // id del contenitore, null = radice
    val title: String = "",
    val username: String = "",
    val password: String = "",
    val pwSetAt: Long = 0L,             // ultimo impostamento della password
    val pwHistory: List<PwStamp> = emptyList(), // password precedenti; vuoto/omesso = nessuna
    val url: String = "",               // link della riga; vuoto/omesso = nessuno
    val note: String = "",              // nota libera — default vuoto
    val sortKey: Long = 0L,             // ordinamento tra sibling
    val updatedAt: Long = 0L,
    // ── tombstone ──
    val deleted: Boolean = false,
    val deletedAt: Long = 0L,
    // configurazione TOTP; null = nessun codice attivo.
    val totp: TotpConfig? = null,
    // questa entry e` l'identita` di un host che si autentica con token.
    val tokenHost: Boolean = false,
)
