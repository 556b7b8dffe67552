/*
 * Emits a grouped URL card followed by an 8 dp gap only when the URL has visible characters. An
 * empty or whitespace-only URL emits nothing, so neither an empty group nor a stray gap appears.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.vault.VaultItem

/** URL 区：仅当 url 非空白才出现 */
@Composable
internal fun LazyItemScope.ItemDetailUrlSection(item: VaultItem) {
    if (item.url.isNotBlank()) {
        PmGroup(modifier = Modifier.fillMaxWidth()) {
            PlatformUrlCard(item.url)
        }
        Spacer(Modifier.height(8.dp))
    }
}
