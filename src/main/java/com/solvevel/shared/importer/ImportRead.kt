package com.solvevel.shared.importer

import com.solvevel.shared.vault.VaultItem

/**
 * Result of reading an import source: either the parsed items with a label, or a failure message.
 */
sealed interface ImportRead {
    class Ok(val items: List<VaultItem>, val label: String) : ImportRead
    /**
     * A failed read carries no items, only the message.
     */
    class Fail(val message: String) : ImportRead
}
