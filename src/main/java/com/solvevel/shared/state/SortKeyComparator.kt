/*
 * Orders VaultItem entries by ascending sortKey through compareValues.
 */
package com.solvevel.shared.state

import com.solvevel.shared.vault.VaultItem

private class SortKeyComparator : Comparator<VaultItem> {
    override fun compare(a: VaultItem, b: VaultItem): Int = compareValues(a.sortKey, b.sortKey)
}
