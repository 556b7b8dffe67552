/*
 * Renders an item's detail screen as one lazy list: fixed header entries followed by one card per
 * account. With two or more accounts, the list gets a drag-reorder modifier whose drop callback
 * persists the new order through AppState. Rows only write into the editToken and delAccountId
 * holders; the caller reacts to those.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.state.AppState
import com.solvevel.shared.vault.VaultItem

/** The scrollable body of [ItemDetail]: top spacer, URL card, own-token card, account
 *  section header and account rows, drag-reorderable when there is more than one account. */
@Composable
internal fun ItemDetailBody(
    listState: LazyListState,
    extraPx: Float,
    dragState: DragState,
    accounts: List<VaultItem>,
    item: VaultItem,
    tokenDomain: Boolean,
    editToken: MutableState<VaultItem?>,
    delAccountId: MutableState<String?>
) {
    // A single account gets a plain Modifier, so no drag handling is attached.
    val dragMod = if (accounts.size > 1) Modifier.dragReorderHost(dragState, listState, accounts.size,
        extraPx, { f, t ->
            val ids = accounts.map { it.id }.toMutableList()
            // The callback moves one id from index f to index t and saves the full id list.
            // Example: [a,b,c] with f=0, t=2 becomes [b,c] and then [b,c,a]. Indices outside the
            // list are ignored.
            if (f in ids.indices && t in ids.indices) { val m = ids.removeAt(f); ids.add(t, m); AppState.reorderEntries(ids) }
        }, 88.dp, glassNavBarSpace(), glassTopSpace(), 4) else Modifier

    // Scrolling is allowed only while dragState.from is negative, so the list does not scroll
    // under a drag.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp).then(dragMod),
        listState,
        contentPadding = PaddingValues(bottom = 24.dp + glassNavBarSpace() + 64.dp),
        userScrollEnabled = dragState.from < 0,
        content = remember(item, accounts, tokenDomain, dragState) {
            {
                // The content lambda is rebuilt only when item, accounts, tokenDomain or dragState
                // change. It always writes into the editToken and delAccountId holders it first
                // captured.
                item(key = "top-space") { Spacer(Modifier.height(contentTopSpace())) }

                item(key = "url-card") { ItemDetailUrlSection(item) }

                // ItemDetailTotpItem returns a builder that is applied to this list scope.
                item(key = "own-token") { ItemDetailTotpItem(item, editToken)(this) }

                item(key = "section") { ItemDetailSectionHeader(accounts, tokenDomain)(this) }

                // Keying rows by account id lets each row keep its identity across reorders. The
                // index i ties each row to the drag state.
                itemsIndexed(accounts, key = { _, a -> a.id }) { i, a ->
                    Box(Modifier.dragReorderItem(dragState, i).padding(bottom = 8.dp)) {
                        PmGroup(Modifier.fillMaxWidth()) {
                            // For token domains, editing opens the row's account directly.
                            // Otherwise, the edit action is built by EditTokenOrOpenAction.
                            if (tokenDomain) {
                                TokenAccountFields(a,
                                    { editToken.value = a },
                                    { delAccountId.value = a.id })
                            } else {
                                AccountFields(a, item.url,
                                    EditTokenOrOpenAction(a, editToken),
                                    { delAccountId.value = a.id })
                            }
                        }
                    }
                }
            }
        })
}
