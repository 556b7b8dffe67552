package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.ChoicePanel
import com.solvevel.shared.design.choiceDim
import com.solvevel.shared.design.choiceFg
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.vault.VaultItem

@Composable private fun PlatformSide(root: String, item: VaultItem, tokenHost: Boolean, kidCount: Int?, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val fgc = choiceFg(selected); val dim = choiceDim(selected)
    ChoicePanel(selected, onClick, modifier) {
        Text(root, color = dim, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        // A null kidCount shows the kind label instead of a count.
        Text(if (kidCount != null) "$kidCount 个${if (tokenHost) "令牌" else "账号"}" else if (tokenHost) "动态令牌" else "密码库",
            color = dim, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(item.title.ifBlank { "（未命名）" }, color = fgc, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2, lineHeight = 19.sp)
        Spacer(Modifier.height(2.dp))
        Text(item.url.ifBlank { "（无网站）" }, color = dim, fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2, lineHeight = 15.sp)
    }
}

@Composable private fun MergeSide(total: Int, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val fgc = choiceFg(selected); val dim = choiceDim(selected)
    ChoicePanel(selected, onClick, modifier) {
        Text("合并", color = dim, fontSize = 10.sp)
        Spacer(Modifier.height(4.dp))
        Text("合成\n一个", color = fgc, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
        Spacer(Modifier.height(2.dp))
        Text("共 $total 个", color = dim, fontSize = 10.sp, lineHeight = 14.sp)
    }
}

// 条目名片的平台名：跟随所属的平台组（父）；无父组或父名为空时回落用条目自带的。
private fun platformNameFor(
    sc: AccountMigrate.Scan,
    e: AccountMigrate.EntryConflict,
    choices: Map<String, AccountMigrate.Pick>,
): String {
    // The local parentId wins when both sides have one. The remote one is used only when local is
    // null.
    val pid = e.local.parentId ?: e.remote.parentId
    if (pid != null) {
        // The parent may be matched by either its local or its remote id, because the two sides
        // can carry different ids.
        val pc = sc.platforms.firstOrNull { it.local.id == pid || it.remote.id == pid }
        if (pc != null) {
            // 父冲突按它的真实 pick（本机/云端/合并），兜底用默认。
            val picked = when (choices[pc.key] ?: pc.defaultPick) {
                AccountMigrate.Pick.REMOTE -> pc.remote.title
                // MERGE takes the remote title and falls back to the local one only when the
                // remote title is blank.
                AccountMigrate.Pick.MERGE -> pc.remote.title.ifBlank { pc.local.title }
                AccountMigrate.Pick.LOCAL -> pc.local.title
            }
            // If the chosen parent title is blank, this uses the entry's own platform: local
            // first, then remote.
            return picked.ifBlank { e.localPlatform.ifBlank { e.remotePlatform } }
        }
    }
    return e.localPlatform.ifBlank { e.remotePlatform }
}

@Composable private fun EntryChoiceRow(c: AccountMigrate.EntryConflict, platform: String,
    pick: AccountMigrate.Pick, onPick: (AccountMigrate.Pick) -> Unit) {
    // IntrinsicSize.Min lets both cards fillMaxHeight to the taller one, so the two sides stay
    // equal in height.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        EntrySide("云端", c.remote, platform, pick == AccountMigrate.Pick.REMOTE,
            Modifier.weight(1f).fillMaxHeight()) { onPick(AccountMigrate.Pick.REMOTE) }
        // Any pick other than REMOTE highlights the local card, so MERGE shows as local here.
        // Tapping that card always sends LOCAL.
        EntrySide("本机", c.local, platform, pick != AccountMigrate.Pick.REMOTE,
            Modifier.weight(1f).fillMaxHeight()) { onPick(AccountMigrate.Pick.LOCAL) }
    }
}
