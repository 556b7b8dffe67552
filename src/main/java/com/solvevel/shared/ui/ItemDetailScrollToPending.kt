/*
 * Consumes a one-shot focus request stored in Nav. The id is cleared once it matches, or once a
 * non-empty list lacks it. It is kept while the list is empty, so a later call can still match it.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.lazy.LazyListState
import com.solvevel.shared.vault.VaultItem

/** 若有待聚焦的目标账号，滚动到对应卡片并清掉 */
internal suspend fun itemDetailScrollToPending(
    accounts: List<VaultItem>,
    listState: LazyListState,
) {
    val target = Nav.pendingFocusAccountId ?: return
    val idx = accounts.indexOfFirst { it.id == target }
    // idx 命中时滚动到第 idx + 4 项
    if (idx >= 0) {
        Nav.pendingFocusAccountId = null
        listState.animateScrollToItem(idx + 4)
    } else if (accounts.isNotEmpty()) {
        // 列表非空却找不到时也清掉
        Nav.pendingFocusAccountId = null
    }
}
