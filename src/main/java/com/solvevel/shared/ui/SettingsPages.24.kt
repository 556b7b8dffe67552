package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.state.AppState
import com.solvevel.shared.vault.isPlatform

// The trash page: it lists deleted items grouped under their parent, with a count for each group,
// and opens the trash view when a row is tapped.
@Composable fun TrashPage() {
    val items = AppState.vault.items
    // n is the number of deleted children under pid.
    data class Card(val pid: String, val name: String, val n: Int, val sortKey: Long, val orphan: Boolean)
    val cards = mutableListOf<Card>()
    // 父卡：子项被删的父（带上自己当前名）
    items.filter { it.deleted && it.parentId != null }
        .groupBy { it.parentId!! }
        .forEach { (pid, kids) ->
            val parent = items.firstOrNull { it.id == pid }
            // With no parent found the card is marked orphan, named "—" and given the largest
            // sortKey.
            cards.add(Card(pid,
                parent?.title?.takeIf { it.isNotBlank() } ?: "—",
                kids.size, parent?.sortKey ?: Long.MAX_VALUE, parent == null))
        }
    // 顶层直删项（覆盖全量平台下顶层删的情况）：用自身 title 作卡名、直接进自身回收视图
    items.filter { it.deleted && it.isPlatform() }.forEach { it ->
        if (!cards.any { c -> c.pid == it.id }) {
            // A deleted top-level item gets its own card with count 0, unless its deleted children
            // already made a card under the same id.
            cards.add(Card(it.id, it.title.ifBlank { "（未命名）" }, 0, it.sortKey, false))
        }
    }
    // Cards whose parent still exists sort first, then by sortKey, with pid breaking ties so the
    // order stays stable; orphans carry Long.MAX_VALUE and fall last.
    val sorted = cards.sortedWith(compareBy({ it.orphan }, { it.sortKey }, { it.pid }))
    if (sorted.isEmpty()) { EmptyHint("回收站是空的"); return }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        sorted.forEach { c ->
            PmGroup(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 14.dp)
                    .clickableNoRippleLocal {
                        // trashId is set before the push so the pushed page can read it.
                        Nav.trashId = c.pid
                        Nav.push("trashp")
                    },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(c.name, Modifier.weight(1f), color = AppC.textBody, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(c.n.toString(), color = AppC.textFaint, fontSize = 13.sp)
                    Spacer(Modifier.size(6.dp))
                    Icon(AppIcons.keyboardArrowRight, null, Modifier.size(20.dp), AppC.textFaint2)
                }
            }
        }
    }
}
