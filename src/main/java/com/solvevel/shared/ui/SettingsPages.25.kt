package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.state.AppState
import com.solvevel.shared.vault.VaultItem

// Trashed accounts of one platform, with restore / purge actions for each account and, while the
// platform itself is still in the trash, for the whole platform.
// When neither the platform nor any of its trashed accounts is left, the page pops back.
@Composable
fun TrashPlatformPage() {
    val state = AppState
    val id = Nav.trashId

    // The platform itself (actionable only while it is still deleted) and its deleted accounts,
    // ordered by sort key.
    val parent = if (id == null) null else state.vault.items.find { it.id == id }
    // Only deleted children of this platform are listed. Live accounts never appear here.
    val rows = if (id == null) emptyList<VaultItem>() else
        state.vault.items.filter { it.parentId == id && it.deleted && it.parentId != null }.sortedBy { it.sortKey }
    val hasParent = parent != null && parent.deleted

    // Leave the page once nothing of this platform is left in the trash.
    val gone = rows.isEmpty() && !hasParent
    // Keyed on the two inputs of gone, so the effect re-runs whenever either changes and pops the
    // page once both are exhausted, for example after the last account is restored or purged.
    LaunchedEffect(rows.isEmpty(), hasParent) { if (gone) Nav.goBack() }

    // Shown briefly until goBack takes effect. A null trashId also ends up here, because it yields
    // no parent and no rows.
    if (gone) {
        EmptyHint("这个平台已不在回收站里")
        return
    }

    // Which row is waiting on a Restore/purge-forever confirmation dialog.
    var pendingRestore by remember { mutableStateOf<String?>(null) }
    var pendingPurge by remember { mutableStateOf<String?>(null) }
    // Same pattern one step up: restoring/purging the whole platform, confirmed before acting.
    var confirmRestorePlatform by remember { mutableStateOf(false) }
    var confirmPurgePlatform by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        rows.forEach { item ->
            PmGroup(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A blank title falls back to a placeholder, so the row is never empty.
                    Text(item.title.ifBlank { "（未命名）" }, Modifier.weight(1f), color = AppC.textBody, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    RowActionIcon(AppIcons.undo, "恢复", AppC.accent) { pendingRestore = item.id }
                    RowActionIcon(AppIcons.delete, "彻底删除", AppC.danger) { pendingPurge = item.id }
                }
            }
        }
        if (hasParent) {
            Spacer(Modifier.height(16.dp))
            // Platform-wide actions, below the account rows.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                BigButton("恢复此平台", Modifier.weight(1f), filled = true) { confirmRestorePlatform = true }
                BigButton("彻底删除此平台", Modifier.weight(1f), danger = true) { confirmPurgePlatform = true }
            }
        }
    }
    // Each dialog keeps only the target row's id. Resetting it to null after the action or on
    // dismiss closes the dialog.
    pendingRestore?.let { targetId ->
        PmDialog(
            title = "恢复此账号？",
            onDismiss = { pendingRestore = null },
            posLabel = "恢复",
            onPos = { state.restore(targetId); pendingRestore = null },
        )
    }
    pendingPurge?.let { targetId ->
        PmDialog(
            title = "彻底删除此账号？",
            onDismiss = { pendingPurge = null },
            posLabel = "彻底删除", posDanger = true,
            onPos = { state.purgeForever(targetId); pendingPurge = null },
            body = { Text("此操作无法撤销", color = AppC.textBody, fontSize = 14.sp) },
        )
    }
    if (confirmRestorePlatform) {
        PmDialog(
            title = "恢复此平台？",
            onDismiss = { confirmRestorePlatform = false },
            posLabel = "恢复",
            onPos = { parent?.id?.let { state.restore(it) }; confirmRestorePlatform = false },
        )
    }
    if (confirmPurgePlatform) {
        PmDialog(
            title = "彻底删除此平台？",
            onDismiss = { confirmPurgePlatform = false },
            posLabel = "彻底删除", posDanger = true,
            onPos = { parent?.id?.let { state.purgeForever(it) }; confirmPurgePlatform = false; Nav.goBack() },
            body = { Text("此操作无法撤销", color = AppC.textBody, fontSize = 14.sp) },
        )
    }
}
