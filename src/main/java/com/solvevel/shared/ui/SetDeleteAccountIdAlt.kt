/*
 * Behaves like SetDeleteAccountId: invoking it writes the captured item's id into the
 * delete-target state.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

import com.solvevel.shared.vault.VaultItem

internal class SetDeleteAccountIdAlt(
    private val acc: VaultItem,
    private val delAccountId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        delAccountId.value = acc.id
    }
}
