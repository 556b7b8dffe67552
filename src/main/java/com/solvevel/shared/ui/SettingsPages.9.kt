package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.ExpandSection
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.sync.AccountMigrate

// A collapsible section holding a list with a count, hidden when empty.
@Composable
private fun ListDrawer(
    label: String,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning before PmGroup means an empty list leaves no card or bottom padding behind.
    if (count == 0) return
    PmGroup(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            ExpandSection(label, expanded, onToggle, count.toString()) {
                content()
            }
        }
    }
}

// Left/right sides for a root conflict. When both sides have the same info, a
// middle merge option is shown; otherwise only either whole side can be picked.
@Composable
private fun PlatformChoiceRow(
    conflict: AccountMigrate.PlatformConflict,
    pick: AccountMigrate.Pick,
    onPick: (AccountMigrate.Pick) -> Unit,
) {
    val sameInfo = conflict.match == AccountMigrate.PlatformMatch.SAME_INFO
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Child counts appear only for same-info conflicts; otherwise takeIf yields null. remember
        // keyed on onPick keeps each side's callback the same across recompositions until onPick
        // changes.
        PlatformSide(
            root = "云端",
            item = conflict.remote,
            tokenHost = conflict.tokenHost,
            kidCount = conflict.remoteKids.size.takeIf { sameInfo },
            picked = pick == AccountMigrate.Pick.REMOTE,
            modifier = Modifier.weight(1f),
            onPick = remember(onPick) { { onPick(AccountMigrate.Pick.REMOTE) } },
        )
        if (sameInfo) {
            // The merge option takes weight 0.72 against 1 for each side, so it gets 0.72/2.72,
            // about 26% of the width left after spacing. Its total is a plain sum of both sides'
            // child counts, e.g. 3 + 4 = 7.
            MergeSide(
                total = conflict.localKids.size + conflict.remoteKids.size,
                picked = pick == AccountMigrate.Pick.MERGE,
                modifier = Modifier.weight(0.72f),
                onPick = remember(onPick) { { onPick(AccountMigrate.Pick.MERGE) } },
            )
        }
        PlatformSide(
            root = "本机",
            item = conflict.local,
            tokenHost = conflict.tokenHost,
            kidCount = conflict.localKids.size.takeIf { sameInfo },
            picked = pick == AccountMigrate.Pick.LOCAL,
            modifier = Modifier.weight(1f),
            onPick = remember(onPick) { { onPick(AccountMigrate.Pick.LOCAL) } },
        )
    }
}
