/*
 * Emits the lazy-list entry for one item's token. The item's TOTP config goes into a full-width
 * PmGroup holding ItemDetailTotpCard, and the shared editToken state is passed through.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.vault.VaultItem

internal class ItemDetailTotpItem(
    private val item: VaultItem,
    private val editToken: MutableState<VaultItem?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only items carrying a TOTP configuration get the token group
        item.totp?.let { totp ->
            PmGroup(
                modifier = Modifier.fillMaxWidth(),
                content = { ItemDetailTotpCard(item, totp, editToken)(this) }
            )
            // The spacer sits inside the let, so an item without TOTP adds no gap either.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
