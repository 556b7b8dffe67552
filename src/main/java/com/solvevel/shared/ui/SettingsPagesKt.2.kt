package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.ChoicePanel
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.choiceDim
import com.solvevel.shared.design.choiceFg
import com.solvevel.shared.state.AppState
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isToken

@Composable
private fun EntrySide(
    root: String,
    item: VaultItem,
    platform: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val main = choiceFg(selected)
    val dim = choiceDim(selected)
    ChoicePanel(selected = selected, onClick = onClick, modifier = modifier) {
        Text(
            root,
            fontSize = 10.sp,
            color = dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // An item is labelled as a token when either isToken or tokenHost is set.
        Text(
            if (item.isToken || item.tokenHost) "动态令牌" else "密码库",
            fontSize = 10.sp,
            color = dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            platform.ifBlank { "（平台已删）" },
            fontSize = 11.sp,
            color = dim,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            item.title?.ifBlank { "（未命名）" } ?: "（未命名）",
            fontSize = 13.sp,
            color = main,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(3.dp))
        val totp = item.totp
        // Any item with TOTP data shows its token fields instead of password fields, whatever
        // isToken says.
        if (totp != null) {
            InfoLine("账号", item.username, main, dim)
            InfoLine("密钥", totp.secret, main, dim, maxLines = 2)
            InfoLine("算法", totp.algorithm.name, main, dim)
            InfoLine("位数", totp.digits.toString(), main, dim)
            InfoLine("周期", "${totp.period} 秒", main, dim)
        } else {
            InfoLine("用户名", item.username, main, dim)
            InfoLine("密码", item.password, main, dim, maxLines = 2)
            InfoLine("备注", item.note, main, dim, maxLines = 2)
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String, valueColor: Color, labelColor: Color, maxLines: Int = 1) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.width(34.dp),
            fontSize = 10.sp,
            color = labelColor,
        )
        // Blank values show a dash so every row keeps its label and height.
        Text(
            value.ifBlank { "—" },
            modifier = Modifier.weight(1f),
            fontSize = 11.sp,
            color = valueColor,
            lineHeight = 15.sp,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun SettingsIndexPage() {
    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        PmRow("外观设置", onClick = { Nav.pushSettingsPage("appearance") })
        PmRow("安全设置", onClick = { Nav.pushSettingsPage("security") })
        run {
            val account = AppState.account
            // Account rows are shown when there is no account or slot S1 is active; under any
            // other slot none of them are shown.
            if (account == null || account.activeSlot == SlotKind.S1) {
                // The sandbox rows appear only once the trial has run out, and then only for a
                // non-sandbox account or a sandbox with days still left; a null account passes the
                // second test.
                if (AppState.trialDaysLeft() < 0 &&
                    (account?.isSandbox != true || account.sandboxDaysLeft >= 0)) {
                    PmRow("沙盒账户管理", onClick = { Nav.pushSettingsPage("account") })
                    PmRow("设备管理", onClick = { Nav.pushSettingsPage("accountusers") })
                    // This row closes the group here because the migrate row is left out in this
                    // branch.
                    PmRow("检查会员更新", onClick = { AppState.toast("已检查更新") }, last = true)
                } else {
                    PmRow("账户管理", onClick = { Nav.pushSettingsPage("account") })
                    PmRow("设备管理", onClick = { Nav.pushSettingsPage("accountusers") })
                    PmRow("检查会员更新", onClick = { AppState.toast("已检查更新") })
                    PmRow(
                        "解绑/迁移设备",
                        meta = "需输入包密码",
                        onClick = { Nav.pushSettingsPage("migrate") },
                        last = true,
                    )
                }
            }
        }
        PmRow("回收站", onClick = { Nav.pushSettingsPage("trash") })
        PmRow(
            "导入冲突",
            meta = AppState.importConflictFilesCount().toString(),
            onClick = { Nav.pushSettingsPage("importconflicts") },
        )
        PmRow("WebDAV", onClick = { Nav.pushSettingsPage("webdav") })
        PmRow(
            "多账户管理",
            meta = (AppState.account?.S2?.devices?.size ?: 0).toString(),
            onClick = { Nav.pushSettingsPage("multiaccount") },
            last = true,
        )
    }
}

/**
 * Unknown page keys give an empty title.
 */
fun pageTitleOf(page: String): String = when (page) {
    "settings" -> "设置"
    "appearance" -> "外观设置"
    "security" -> "安全设置"
    "haptic" -> "震动反馈"
    "history" -> "历史密码"
    "trash" -> "回收站"
    "importconflicts" -> "导入冲突"
    "importexport" -> "导入与导出"
    "migrate" -> "迁移账户"
    "syncset" -> "同步"
    "webdav" -> "WebDAV"
    "account" -> "账户管理"
    "accountusers" -> "设备管理"
    "multiaccount" -> "多账户管理"
    "about" -> "关于"
    // Title of the trashed entry being viewed; falls back to the trash title when none is selected
    "trashp" -> Nav.trashId?.let { trashId ->
        AppState.vault.items.firstOrNull { it.id == trashId }?.title?.ifBlank { "—" } ?: "—"
    } ?: "回收站"
    else -> ""
}
