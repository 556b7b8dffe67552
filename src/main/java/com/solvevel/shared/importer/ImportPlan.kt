package com.solvevel.shared.importer

import com.solvevel.shared.vault.VaultItem

/**
 * A parsed import, ready to write: [additions] are new items; [conflicts] are items that need the user's
 * keep/replace choice.
 */
class ImportPlan(
    val additions: List<VaultItem>,
    val conflicts: List<ImportConflict>,
    val sourceLabel: String,
) {
    /**
     * Counts additions only; conflicts are excluded until the user decides them.
     */
    val newCount: Int get() = additions.size
}
