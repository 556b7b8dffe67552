package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

import com.solvevel.shared.vault.VaultItem

/**
 * The branch is chosen at click time from the item captured at construction.
 */
internal class EditTokenOrOpenAction(private val acc: VaultItem, private val editToken: MutableState<VaultItem?>) : () -> Unit {
    // Token items are edited inline, everything else opens the full editor
    override fun invoke() { if (acc.totp != null) editToken.value = acc else Nav.openEdit(acc) }
}
