package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.sync.AccountMigrate

// Clears the flag and, when a scan exists, resets the picks: platforms take their default side,
// entries take the local copy.
private fun resetPicks(
    scan: AccountMigrate.Scan?,
    open: MutableState<Boolean>,
    picks: MutableState<Map<String, AccountMigrate.Pick>>,
) {
    // The flag is cleared even when there is no scan to reset.
    open.value = false
    if (scan != null) {
        // Platform keys and entry ids share one map; if the same string is both, the entry's LOCAL
        // overrides the platform pick, because the right side of + wins.
        picks.value = scan.platforms.associate { it.key to it.defaultPick } +
            scan.entries.associate { it.id to AccountMigrate.Pick.LOCAL }
    }
}

/**
 * Shows platform conflicts and entry conflicts as two stages, each split into a false list and a
 * true list.
 */
@Composable
private fun ConflictPager(
    sc: AccountMigrate.Scan,
    picks: Map<String, AccountMigrate.Pick>,
    onPick: (String, AccountMigrate.Pick) -> Unit,
) {
    // true while the platform stage is shown, false for the entry stage
    var platformStage by remember { mutableStateOf(sc.platforms.isNotEmpty()) }
    // The stage switch only appears when both lists have items; otherwise the pager opens on
    // whichever list is non-empty and stays there.
    val twoStages = sc.platforms.isNotEmpty() && sc.entries.isNotEmpty()
    // These drawer states are shared by both stages, so collapsing a drawer carries over when the
    // stage changes.
    var vaultOpen by remember { mutableStateOf(true) }
    var totpOpen by remember { mutableStateOf(true) }

    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        if (twoStages) {
            StageSwitch(platformStage, { platformStage = it })
        }
        Text(
            if (platformStage) {
                "\u5148\u5b9a\u5e73\u53f0\uff1a" + sc.platforms.size +
                    " \u5904\u3002\u84dd\u5e95\u90a3\u4e00\u4fa7\u5c31\u662f\u91c7\u7528\u7684\u7248\u672c\uff1b\u4e09\u680f\u90a3\u79cd\u8fde\u8d26\u53f7\u4e00\u8d77\u53d6\u820d\uff08\u6570\u5b57\u662f\u5b83\u540d\u4e0b\u7684\u6761\u6570\uff09\uff0c\u6ca1\u70b9\u8fc7\u7684\u6309\u300c\u5408\u5e76\u300d\u7b97\u3002"
            } else {
                "\u518d\u5b9a\u8d26\u53f7\uff1a" + sc.entries.size +
                    " \u5904\u3002\u84dd\u5e95\u90a3\u4e00\u4fa7\u5c31\u662f\u91c7\u7528\u7684\u7248\u672c\uff0c\u6ca1\u70b9\u8fc7\u7684\u6309\u672c\u673a\u7b97\u3002"
            },
            color = AppC.textMuted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp, bottom = 10.dp),
        )
        Column(modifier = Modifier.fillMaxWidth()) {
            if (platformStage) {
                ListDrawer("\u5bc6\u7801\u5e93", sc.platformsOf(false).size, vaultOpen, { vaultOpen = !vaultOpen }) {
                    sc.platformsOf(false).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        // With no stored pick, the row shows the platform's default, the same
                        // value resetPicks stores.
                        val pick = picks[conflict.key] ?: conflict.defaultPick
                        PlatformChoiceRow(conflict, pick) { onPick(conflict.key, it) }
                    }
                }
                ListDrawer("\u52a8\u6001\u4ee4\u724c", sc.platformsOf(true).size, totpOpen, { totpOpen = !totpOpen }) {
                    sc.platformsOf(true).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        val pick = picks[conflict.key] ?: conflict.defaultPick
                        PlatformChoiceRow(conflict, pick) { onPick(conflict.key, it) }
                    }
                }
            } else {
                ListDrawer("\u5bc6\u7801\u5e93", sc.entriesOf(false).size, vaultOpen, { vaultOpen = !vaultOpen }) {
                    sc.entriesOf(false).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        // The platform name is worked out from the current picks, so entry rows
                        // follow changes made on the platform stage.
                        val platformName = platformNameFor(sc, conflict, picks)
                        // With no stored pick, the entry shows LOCAL, the same value resetPicks
                        // stores.
                        val pick = picks[conflict.id] ?: AccountMigrate.Pick.LOCAL
                        EntryChoiceRow(conflict, platformName, pick) { onPick(conflict.id, it) }
                    }
                }
                ListDrawer("\u52a8\u6001\u4ee4\u724c", sc.entriesOf(true).size, totpOpen, { totpOpen = !totpOpen }) {
                    sc.entriesOf(true).forEachIndexed { index, conflict ->
                        if (index > 0) ThinDivider()
                        val platformName = platformNameFor(sc, conflict, picks)
                        val pick = picks[conflict.id] ?: AccountMigrate.Pick.LOCAL
                        EntryChoiceRow(conflict, platformName, pick) { onPick(conflict.id, it) }
                    }
                }
            }
        }
    }
}
