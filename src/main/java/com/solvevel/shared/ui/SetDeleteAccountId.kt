/*
 * A click callback that marks an item for deletion by writing its id into shared state.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

import com.solvevel.shared.vault.VaultItem

internal class SetDeleteAccountId(private val acc: VaultItem, private val delAccountId: MutableState<String?>) : () -> Unit {
    override fun invoke() { delAccountId.value = acc.id }
}
