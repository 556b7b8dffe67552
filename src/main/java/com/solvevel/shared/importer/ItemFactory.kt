/*
 * Builds every imported item from one timestamp taken at construction: ids and sort keys both come
 * from that time plus a per-instance counter. One factory should therefore serve a whole import,
 * so that ids stay unique and sort keys rise in creation order.
 */
package com.solvevel.shared.importer

import com.solvevel.shared.crypto.TotpConfig
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem

/**
 * Builds fresh items for the import path with ids of the form `imp-<now>-<seq>`.
 */
class ItemFactory(private val now: Long = nowMillis()) {
    private var seq = 0
    private var key = 0L

    /**
     * Post-increment, so ids run imp-<now>-0, imp-<now>-1, and so on.
     */
    fun nextId(): String = "imp-$now-${seq++}"
    /**
     * Pre-increment, so the first key is now + 1000 and the next is now + 2000.
     */
    private fun nextKey(): Long = now + (++key) * 1000

    /**
     * Platform items are top-level (null parent); the caller decides whether they host tokens.
     */
    fun platform(title: String, url: String, token: Boolean, note: String = ""): VaultItem =
        VaultItem(id = nextId(), kind = ItemKind.ENTRY, parentId = null, title = title, url = url, note = note,
            sortKey = nextKey(), updatedAt = now, tokenHost = token)

    /**
     * Accounts hang under parentId and are never token hosts.
     */
    fun account(parentId: String, title: String, username: String, password: String, note: String, url: String, totp: TotpConfig?): VaultItem =
        VaultItem(id = nextId(), kind = ItemKind.ENTRY, parentId = parentId, title = title,
            username = username, password = password, note = note, url = url, totp = totp,
            sortKey = nextKey(), updatedAt = now, tokenHost = false)
}
