package com.solvevel.shared.vault

/** Max entries kept in an item's password-change history. */
const val MAX_PW_HISTORY = 5

/** Tombstones older than this are dropped by [purgeTombstones]. */
const val TOMBSTONE_KEEP_MS = 30L * 24 * 60 * 60 * 1000

/** Schema v2 = item-document format (per-item merge). v1 = legacy single-blob. */
const val VAULT_SCHEMA_ITEMS = 2
const val VAULT_SCHEMA_BLOB = 1

// ---------- derived classifications ----------

/** A token item carries a TOTP secret. */
fun VaultItem.isToken(): Boolean = totp != null

/** Platform = top-level item that is not a token. */
fun VaultItem.isPlatform(): Boolean = parentId == null && !isToken()

/** Service-group (token host) = top-level item flagged as a token host. */
fun VaultItem.isTokenHost(): Boolean = parentId == null && tokenHost

/** Password-host = top-level item that is neither a token host nor a token. */
fun VaultItem.isPasswordHost(): Boolean = parentId == null && !tokenHost && !isToken()

// ---------- password history ----------

fun pwStampsOf(i: VaultItem): List<PwStamp> =
    listOfNotNull(if (i.password.isNotEmpty()) PwStamp(i.password, i.pwSetAt.takeIf { it > 0 } ?: i.updatedAt) else null) + i.pwHistory

/**
 * Password-history merge. Builds one union of (current, past) stamps across both items, drops
 * empty or undated ones, dedupes by secret newest-first, and makes the newest the current
 * password and the next 5 the history. Returns [winner] unchanged when there's nothing to merge.
 */
fun mergePasswordHistory(winner: VaultItem, other: VaultItem): VaultItem {
    // Stamps without a date are dropped; a current password with pwSetAt 0 has already been dated
    // by the item's updatedAt.
    val all = (pwStampsOf(winner) + pwStampsOf(other))
        .filter { it.pw.isNotEmpty() && it.at > 0 }
        .sortedByDescending { it.at }
    val seen = HashSet<String>()
    // This works only because the list is already sorted, so the first stamp seen for each secret
    // is its newest.
    val ordered = all.filter { seen.add(it.pw) } // dedupe by secret, keep newest first
    if (ordered.isEmpty()) return winner
    return winner.copy(
        password = ordered.first().pw,
        pwSetAt = ordered.first().at,
        pwHistory = ordered.drop(1).take(MAX_PW_HISTORY),
    )
}

// ---------- per-item merge ----------

fun emptyVault(now: Long = 0) = Vault(schema = VAULT_SCHEMA_ITEMS, rev = 1, updatedAt = now)

/** Whether a vault needs one whole-vault upload (legacy schema or first revision). */
fun Vault.needsWholeVaultUpload(): Boolean = schema < VAULT_SCHEMA_ITEMS || rev <= 1

/**
 * Item-level LWW merge. Returns (merged item, changed?). Rules:
 *  - remote-only item ⇒ added.
 *  - newer side (by updatedAt) wins the item's fields.
 *  - tie ⇒ tombstone wins over a live item; otherwise the local item stays.
 *  - both live ⇒ the password histories of both sides are merged into the winner.
 */
fun mergeItem(cur: VaultItem?, next: VaultItem): Pair<VaultItem, Boolean> {
    if (cur == null) return next to true // remote-only → add
    val nextWins = next.updatedAt > cur.updatedAt ||
                   (next.updatedAt == cur.updatedAt && next.deleted && !cur.deleted)
    var winner = if (nextWins) next else cur
    val other  = if (nextWins) cur else next
    // A tombstone is returned as it stands, without the other side's passwords.
    if (!winner.deleted && !other.deleted) winner = mergePasswordHistory(winner, other)
    // A remote win counts as a change even when the merged item equals the local one.
    val changed = nextWins || winner != cur
    return winner to changed
}

/** Merge a remote vault into a local one at item granularity. Returns (merged, changedCount). */
fun mergeVaults(local: Vault, remote: Vault): Pair<Vault, Int> {
    val map = LinkedHashMap<String, VaultItem>()
    for (it in local.items) map[it.id] = it
    var changed = 0
    // Local-only items never reach mergeItem, so they are kept unchanged and not counted.
    for (r in remote.items) {
        val (merged, ch) = mergeItem(map[r.id], r)
        if (ch) changed++
        map[r.id] = merged
    }
    // Rev lands above both inputs whatever the item changes; for example, local 4 and remote 7
    // give 8.
    val merged = Vault(
        schema = VAULT_SCHEMA_ITEMS,
        rev = maxOf(local.rev, remote.rev) + 1,
        updatedAt = maxOf(local.updatedAt, remote.updatedAt) + 1,
        deviceName = local.deviceName,
        items = map.values.sortedBy { it.sortKey },
    )
    // The count can be 0 while rev and updatedAt still rise.
    return merged to changed
}

/** Drop tombstones older than the retention window. Returns a copy. */
fun purgeTombstones(v: Vault, now: Long, keepMillis: Long = TOMBSTONE_KEEP_MS): Vault =
    v.copy(items = v.items.filter { !(it.deleted && now - it.deletedAt >= keepMillis) })
