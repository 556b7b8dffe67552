/*
 * Header titled through detailTitle from the item id; back goes through Nav, and the trailing menu
 * receives the item.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable
import com.solvevel.shared.vault.VaultItem

/** 顶部条：返回 + 菜单 */
@Composable
internal fun ItemDetailTopBar(item: VaultItem) {
    PageTopBar(detailTitle(item.id), onBack = { Nav.goBack() }) {
        PlatformMenuButton(item)
    }
}
