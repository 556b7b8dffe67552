package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.clickableNoRipple

/**
 * Item content for one search hit in a lazy list. The list passes the item scope and the index,
 * and the hit is read from items at that index.
 */
fun SearchHitItem(items: List<SearchHit>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // The index comes from the lazy list, so items must hold at least index + 1 entries or get
    // throws.
    val hit = items[index]
    Column {
        // The click lambda is remembered and rebuilt only when the hit changes. Recompositions of
        // the same hit then pass the same instance to the clickable modifier.
        val onClick = remember(hit) { { onSearchHitClick(hit) } }
        // The same 22dp inset is used for the row and the divider, so the divider lines up with
        // the text.
        Row(
            Modifier.fillMaxWidth().height(56.dp).clickableNoRipple(null, onClick).padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title the width left after the platform name. It stays on one line
            // and ends in an ellipsis when too long.
            Text(hit.title, Modifier.weight(1f), color = AppC.textBody, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty platform name emits no spacer and no label, and the title then takes the
            // whole row.
            if (hit.platformName.isNotEmpty()) {
                Spacer(Modifier.width(10.dp))
                Text(hit.platformName, color = AppC.textFaint, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The divider sits in the column below the row, outside the clickable area.
        ThinDivider(Modifier.padding(horizontal = 22.dp))
    }
}
