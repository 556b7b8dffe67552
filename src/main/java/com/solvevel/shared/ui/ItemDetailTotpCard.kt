/*
 * Draws the inside of a TOTP item's detail card: an optional copyable username row, the live code
 * row built from the item's TotpConfig, and a right-aligned edit icon. Pressing edit writes the
 * item into the shared editToken state. EditTokenOrOpenAction and SetEditTokenAction write that
 * same state.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvevel.shared.crypto.TotpConfig
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.vault.VaultItem

internal class ItemDetailTotpCard(
    private val item: VaultItem,
    private val config: TotpConfig,
    private val editToken: MutableState<VaultItem?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank username drops both the row and its divider, so the code row comes first.
            if (item.username.isNotBlank()) {
                // Remembered per item, so the copy lambda keeps its identity across recompositions
                // until the item changes.
                DetailRow("账号", item.username, remember(item) { { copySecret(item.username) } } )
                ThinDivider(modifier = Modifier.padding(horizontal = 14.dp))
            }
            TotpCodeRow(config)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RowActionIcon(AppIcons.edit, "编辑", AppC.accent, remember(item) { { editToken.value = item } })
        }
    }
}
