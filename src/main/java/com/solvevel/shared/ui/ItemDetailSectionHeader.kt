/*
 * Renders the header for a list of vault items in a lazy list. An empty list gets a faint
 * placeholder ("no tokens yet" or "no accounts yet"); otherwise a section label appears. The
 * tokenDomain flag picks the token or account wording.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.SectionLabel
import com.solvevel.shared.vault.VaultItem

internal class ItemDetailSectionHeader(
    private val accounts: List<VaultItem>,
    private val tokenDomain: Boolean,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Emptiness wins over the flag: an empty list with tokenDomain true shows the no-tokens
        // placeholder and never the label.
        if (accounts.isEmpty()) Text(
            text = if (tokenDomain) "还没有令牌" else "还没有账号",
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            color = AppC.textFaint,
            fontSize = 12.sp
        ) else SectionLabel(text = if (tokenDomain) "令牌" else "账号")
    }
}
