package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.webdavConfigured

/**
 * Both checks are read once per composition, so the rows show their values as of that pass.
 */
@Composable fun SyncSettingsPage() {
    val local = isLocalAccount()
    val dav = webdavConfigured()

    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // A local account gets only the migration entry. The WebDAV row and its
                // connected/unset label are shown only for a non-local account.
                if (local) {
                    EntryRow("将账户迁至 WebDAV 网盘", "本地账户") {
                        Nav.push("migrate")
                    }
                } else {
                    val davState = if (dav) "已连接" else "未设置"
                    SyncChannelRow("WebDAV 网盘", davState, dav) { Nav.push("webdav") }
                }
                // Windows 端专属：关闭窗口是否仍在后台同步
                if (platformLabel == "Windows") {
                    ThinDivider()
                    // The switch shows the value read from SettingsStore.current during this
                    // composition, and flips only through SettingsStore.update. It keeps no local
                    // copy.
                    val closeToTray = SettingsStore.current.closeToTray
                    ToggleRow("关掉窗口仍在后台同步", closeToTray) { v ->
                        SettingsStore.update { it.closeToTray = v }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Passes manual = true so SyncManager can tell this request apart from syncs it starts on
        // its own.
        BigButton("立即同步", Modifier.fillMaxWidth(), true) { SyncManager.syncNow(manual = true) }

        SyncStatusLine(Modifier.padding(start = 4.dp, top = 10.dp))

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Full-width tip box using the warning colours from AppC. Text wraps inside 12dp padding from the
 * top-left.
 */
@Composable fun TipBarish(text: String) {
    val c = AppC
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(c.warnBg)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = c.warnText, fontSize = 12.sp, lineHeight = 17.sp)
    }
}
