/*
 * A callback that always stores the captured item in editToken, with no TOTP check, unlike
 * EditTokenOrOpenAction.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

import com.solvevel.shared.vault.VaultItem

internal class SetEditTokenAction(private val acc: VaultItem, private val editToken: MutableState<VaultItem?>) : () -> Unit {
    override fun invoke() { editToken.value = acc }
}
