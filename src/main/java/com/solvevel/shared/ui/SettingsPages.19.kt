package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.SyncPhase

@Composable
private fun SyncChannelRow(
    title: String,
    status: String,
    ok: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).clickableNoRippleLocal(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = AppC.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = status,
            color = if (ok) AppC.success else AppC.textFaint,
            fontSize = 13.sp
        )
        Spacer(Modifier.width(6.dp))
        Icon(AppIcons.keyboardArrowRight, null, Modifier.size(20.dp), AppC.textFaint2)
    }
}

/**
 * 同步反馈文本：显示 [SyncManager.message]（错误为红色、成功为绿色、其余为灰色）与上次同步时间；
 * 两者皆无时不显示任何内容。
 *
 * @param modifier 由调用方布局，默认无 padding。
 */
@Composable
fun SyncStatusLine(modifier: Modifier = Modifier) {
    val message = SyncManager.message
    val lastSyncAt = SettingsStore.current.lastSyncAt
    // Nothing is rendered when there is no message and no positive sync time, so callers get no
    // empty column.
    if (message.isEmpty() && lastSyncAt <= 0L) return
    Column(modifier) {
        if (message.isNotEmpty()) {
            // The phase only tints the message; the time line stays faint whatever the phase.
            val color = when (SyncManager.phase) {
                SyncPhase.ERROR -> AppC.danger
                SyncPhase.OK -> AppC.success
                else -> AppC.textMuted
            }
            Text(message, color = color, fontSize = 12.sp, lineHeight = 17.sp)
        }
        if (lastSyncAt > 0L) {
            // The gap is added only when both lines show, so a lone time line has no stray top
            // space.
            if (message.isNotEmpty()) Spacer(Modifier.height(4.dp))
            Text("上次同步 ${formatAgo(lastSyncAt)}", color = AppC.textFaint, fontSize = 11.sp)
        }
    }
}
