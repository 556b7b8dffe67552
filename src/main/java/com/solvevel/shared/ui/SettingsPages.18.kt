package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.state.AppState
import com.solvevel.shared.util.formatStamp
import com.solvevel.shared.vault.pwStampsOf

// Lists the password stamps of the entry in Nav.historyId, with a reveal toggle
// and a copy action for each stamp.
@Composable
fun HistoryPasswordPage() {
    val vault = AppState.vault
    val item = vault.entryById(Nav.historyId.orEmpty())
    // The reveal flag is keyed on Nav.historyId, so opening another entry starts with its
    // passwords hidden again.
    val reveal = remember(Nav.historyId) { mutableStateOf(false) }
    if (item == null) {
        Text(
            text = "这个条目已经不在了",
            color = AppC.textFaint,
            fontSize = 13.sp,
            modifier = androidx.compose.ui.Modifier.padding(top = 20.dp),
        )
        // With no matching entry, only the message is shown and nothing below is composed.
        return
    }

    val stamps = pwStampsOf(item)
    PmGroup(androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 10.dp)) {
        androidx.compose.foundation.layout.Column(
            androidx.compose.ui.Modifier.padding(horizontal = 16.dp),
        ) {
            ToggleRow(
                title = "显示密码",
                value = reveal.value,
                onChange = { reveal.value = it },
            )
        }
    }
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(12.dp))

    stamps.forEachIndexed { index, stamp ->
        PmGroup(androidx.compose.ui.Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Row(
                androidx.compose.ui.Modifier.fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted column takes the width left after the copy action, so long
                // passwords are cut with an ellipsis instead of pushing the action off the row.
                Column(androidx.compose.ui.Modifier.weight(1f)) {
                    // Hidden passwords show at most 14 bullets.
                    Text(
                        text = if (reveal.value) stamp.pw else "•".repeat(stamp.pw.length.coerceAtMost(14)),
                        color = AppC.textPrimary,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the first stamp is labelled as the current password, so the order
                    // pwStampsOf returns decides which one counts as current.
                    Text(
                        text = (if (index == 0) "当前密码 · " else "用过 · ") + formatStamp(stamp.at),
                        color = AppC.textFaint,
                        fontSize = 11.sp,
                        modifier = androidx.compose.ui.Modifier.padding(top = 2.dp),
                    )
                }
                // Copying always uses the full stamp.pw, even while the bullets are shown.
                Text(
                    text = "复制",
                    color = AppC.accent,
                    fontSize = 13.sp,
                    modifier = androidx.compose.ui.Modifier
                        .clickableNoRippleLocal(HapticKind.SUCCESS) { copySecret(stamp.pw) }
                        .padding(8.dp),
                )
            }
        }
    }
    // The footer shows only when there are older stamps; with one stamp or none it stays hidden.
    if (stamps.size > 1) {
        Text(
            text = "只保留最近 5 条。",
            color = AppC.textFaint,
            fontSize = 11.sp,
            modifier = androidx.compose.ui.Modifier.padding(start = 6.dp, top = 2.dp),
        )
    }
}
