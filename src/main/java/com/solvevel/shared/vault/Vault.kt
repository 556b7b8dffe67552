package com.solvevel.shared.vault

import kotlinx.serialization.Serializable

@Serializable
data class Vault(
    val schema: Int = VAULT_SCHEMA_ITEMS, // 2 = item-document format; <2 = legacy single-blob
    val rev: Long = 1, // bumped past both local and remote rev on merge
    val updatedAt: Long = 0, // ms
    val deviceName: String = "",
    val items: List<VaultItem> = emptyList(),
) {
    /**
     * Deleted items stay in items as tombstones so merges can carry deletions; these lookups skip
     * them.
     */
    fun live(): List<VaultItem> = items.filter { !it.deleted }
    fun entryById(id: String): VaultItem? = items.firstOrNull { it.id == id && !it.deleted }
    fun categories(): List<VaultItem> = live().filter { it.kind == ItemKind.CATEGORY }
}
