/*
 * Builds plaintext export payloads from the current vault: either the raw bytes of the vault file,
 * or an xlsx workbook with a password sheet and a token sheet. passwordRows and tokenRows both
 * walk orderedItems(vault.live()) and pick rows using complementary tests on each item's host,
 * which is its parent or else the item itself. Because the tests are complementary, no item
 * appears on both sheets. With withSecrets set to false, the password and secret columns come out
 * as empty strings while the other columns are kept.
 */
package com.solvevel.shared.export

import com.solvevel.shared.state.AppState
import com.solvevel.shared.storage.readBytes
import com.solvevel.shared.storage.vaultFilePath
import com.solvevel.shared.util.formatStamp
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isToken

// ── 导出文件生成(纯数据)──
// ⚠ 均为明文。

const val EXPORT_SHEET_PASSWORDS = "密码库"
const val EXPORT_SHEET_TOKENS = "动态令牌"

val EXPORT_HEADER_PASSWORDS = listOf("标题", "类别", "账号", "密码", "备注", "网址", "更新时间")
val EXPORT_HEADER_TOKENS = listOf("标题", "类型", "账号", "密钥", "算法", "位数", "周期", "网址", "更新时间")

/** 数据包(.pm)= 库文件的原字节。 */
fun exportVaultPmBytes(): ByteArray? = readBytes(vaultFilePath())

/** 「账单表」(.xlsx,明文)= 密码库表 + 动态令牌表;withSecrets=false 置空所有密码/密钥列。 */
fun exportTableBytes(withSecrets: Boolean): ByteArray? = xlsxBytes(listOf(
    XlsxSheet(EXPORT_SHEET_PASSWORDS, EXPORT_HEADER_PASSWORDS,
        passwordRows(AppState.vault, withSecrets)),
    XlsxSheet(EXPORT_SHEET_TOKENS, EXPORT_HEADER_TOKENS,
        tokenRows(AppState.vault, withSecrets)),
))

/**
 * A root item becomes a "平台" row whose account and password cells are empty. A child item carries
 * its username and, only when withSecrets is true, its password.
 */
fun passwordRows(vault: Vault, withSecrets: Boolean): List<List<String>> {
    val live = vault.live()
    val byId = live.associateBy { it.id }
    return orderedItems(live).mapNotNull { i ->
        // 父项(或独立项自身)属令牌域(tokenHost 或 isToken)的归动态令牌表,不混入密码库
        val host = (i.parentId?.let { byId[it] } ?: i)
        if (host.tokenHost || host.isToken()) return@mapNotNull null
        if (i.parentId == null)
            listOf(i.title, "平台", "", "", i.note, i.url, i.stamp())
        else
            listOf(i.title, "账号", i.username,
                if (withSecrets) i.password else "", i.note, i.url, i.stamp())
    }
}

/**
 * For a non-token root, the row has empty token cells. Every other kept item gets token cells,
 * which are empty when totp is null; for example, digits 6 and period 30 render as "6位" and "30秒".
 */
fun tokenRows(vault: Vault, withSecrets: Boolean): List<List<String>> {
    val live = vault.live()
    val byId = live.associateBy { it.id }
    return orderedItems(live).mapNotNull { i ->
        val host = (i.parentId?.let { byId[it] } ?: i)
        if (!(host.tokenHost || host.isToken())) return@mapNotNull null
        if (i.parentId == null && !i.isToken())
            return@mapNotNull listOf(i.title, "平台", "", "", "", "", "", i.url, i.stamp())
        val t = i.totp
        listOf(
            i.title, "动态令牌", i.username,
            if (withSecrets) (t?.secret ?: "") else "",
            t?.algorithm?.name ?: "",
            t?.let { "${it.digits}位" } ?: "",
            t?.let { "${it.period}秒" } ?: "",
            i.url, i.stamp(),
        )
    }
}

/**
 * An updatedAt of zero or less leaves the time cell empty instead of formatting it.
 */
private fun VaultItem.stamp(): String = if (updatedAt > 0) formatStamp(updatedAt) else ""

/** 按 sortKey 排序:每个根项后紧跟其子项;父项不在列表中的子项追加到末尾。 */
fun orderedItems(live: List<VaultItem>): List<VaultItem> {
    // Groups items by parentId, with roots under the null key, so each root's children can be
    // appended right after it.
    val byParent = HashMap<String?, MutableList<VaultItem>>()
    for (i in live) byParent.getOrPut(i.parentId) { ArrayList() }.add(i)
    for (list in byParent.values) list.sortBy { it.sortKey }
    val roots = (byParent[null] ?: emptyList()).sortedBy { it.sortKey }
    val out = ArrayList<VaultItem>(live.size)
    for (r in roots) {
        out.add(r)
        out.addAll(byParent[r.id] ?: emptyList())
    }
    // Orphans are children whose parentId matches no live item; they keep the order of the live
    // list and go after all roots.
    val orphans = live.filter { c -> c.parentId != null && live.none { it.id == c.parentId } }
    for (o in orphans) out.add(o)
    return out
}
