/*
 * Lays out an item's detail screen as a full-size box: a scrollable body listing the item's
 * accounts, with a scrollbar and a round add button drawn over it. The body and the scrollbar
 * share one lazy list state, so the scrollbar follows the list and the focus effect can scroll
 * that same list. Remote accounts wrap the same body in pull-to-refresh.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.haptic
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.vault.VaultItem

@Composable
internal fun ItemDetailContent(
    accounts: List<VaultItem>,
    tokenDomain: Boolean,
    item: VaultItem,
    editToken: MutableState<VaultItem?>,
    delAccountId: MutableState<String?>,
    addTokenSeq: MutableIntState,
) {
    Box(Modifier.fillMaxSize()) {
        val listState = rememberLazyListState()
        // Keying the effect on ids restarts it only when the ids or their order change.
        val accountIds = accounts.map { it.id }
        val pendingFocusAccountId = Nav.pendingFocusAccountId
        // Re-run when the account list or the requested focus target changes.
        LaunchedEffect(accountIds, pendingFocusAccountId) {
            itemDetailScrollToPending(accounts, listState)
        }
        val dragState = rememberDragState()
        // Converts 8 dp to pixels for the current density before passing it to the body as the
        // drag threshold; at density 2.0 this gives 16 px.
        val dragThresholdPx = with(LocalDensity.current) { 8.dp.toPx() }

        // Defined once so both branches below render identical content.
        val body: @Composable () -> Unit = {
            ItemDetailBody(listState, dragThresholdPx, dragState, accounts, item, tokenDomain, editToken, delAccountId)
        }

        // Local accounts get no pull-to-refresh; other accounts show SyncManager's refresh state.
        if (isLocalAccount()) {
            body()
        } else {
            val syncBusy = SyncManager.refreshVisible
            // Remembered so the same callback survives recomposition.
            val pullRefresh = remember<() -> Unit> { { SyncManager.syncNow(true) } }
            AppPullToRefresh(
                refreshing = syncBusy,
                onRefresh = pullRefresh,
                modifier = Modifier.fillMaxSize(),
                topPadding = refreshIndicatorTop(),
            ) { body() }
        }

        // Padded to span the content area, ending 24 dp above the nav bar space.
        LazyScrollbar(
            state = listState,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .padding(
                    top = contentTopSpace(),
                    end = 2.dp,
                    bottom = 24.dp + glassNavBarSpace(),
                ),
        )

        FloatingActionButton(
            containerColor = AppC.accentFill,
            shape = CircleShape,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = glassNavBarSpace() + 12.dp)
                .size(52.dp),
            onClick = remember(tokenDomain, item) {
                {
                    haptic(HapticKind.TAP)
                    // Each tap bumps the counter to a new value, for example 3 to 4; otherwise it
                    // opens a new account for this item's id.
                    if (tokenDomain) addTokenSeq.intValue++ else Nav.openNewAccount(item.id)
                }
            },
        ) {
            ItemDetailAddIcon(tokenDomain)
        }
    }
}
