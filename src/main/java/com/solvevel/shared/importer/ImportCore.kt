/*
 * Builds an import plan by comparing incoming items with the live local vault, then writes back
 * the parts the user accepts. planImport matches top-level items first and then their child
 * entries inside the matched local parent. It produces additions plus field-level conflicts, and
 * each conflict carries a closure that applies the imported value. Between the two calls, each
 * conflict's choice is set; it defaults to LOCAL. applyImport then runs the closures for the
 * conflicts set to IMPORTED against the current AppState vault, writes the additions, and clears
 * PendingImport.plan.
 */
package com.solvevel.shared.importer

import com.solvevel.shared.crypto.TotpAlgorithm
import com.solvevel.shared.state.AppState
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isToken

/**
 * 合并导入：不是粗暴「同名跳过」，是逐对比字段，
 * 只加带来增量的内容，已有的记录**绝不静默覆盖**——值打架的登进冲突区给用户逐条选。
 * 纯函数。
 *
 * 匹配键（保守）：账号型同「标题」认同一平台；动态令牌同「标题」且互为 tokenHost 视同一类；
 * 标题对不上时，同 id 的本机条目（本机改过名）也认作同一条。
 */
fun planImport(
    incoming: List<VaultItem>,
    local: List<VaultItem>,
    sourceLabel: String,
): ImportPlan {
    // Deleted local items never match, so an incoming item that matches only a deleted one becomes
    // an addition.
    val localLive = local.filterNot { it.deleted }
    // 本地保险库为空 → 全是新增，不存在冲突，直接全量导入。
    if (localLive.isEmpty()) return ImportPlan(incoming, emptyList(), sourceLabel)

    val additions = mutableListOf<VaultItem>()
    val conflicts = mutableListOf<ImportConflict>()
    val mergedPlatformIds = HashSet<String>()   // 防同一本地条目被多组导入项重复合并
    // Each local child can absorb at most one imported child, so a second imported child with the
    // same username falls through to a later tier or becomes an addition.
    val usedChildIds = HashSet<String>()
    val incomingById = incoming.associateBy { it.id }

    // Values are compared trimmed but stored untrimmed, so "abc " against "abc" raises no
    // conflict.
    fun field(id: String, ctx: String, field: String, a: String, b: String, apply: (VaultItem) -> VaultItem) {
        if (a.trim() == b.trim()) return                                   // 一致则无冲突，跳过
        conflicts += ImportConflict(id, ctx, field, a, b, apply)
    }

    for (item in incoming) {
        // Children are reached only through their incoming parent, so a child whose parent is not
        // in incoming is never added.
        if (item.parentId != null) continue             // 仅处理主级，子令牌随主级匹配
        val isTok = item.tokenHost || item.isToken()
        // The first match requires the same kind (token host or token versus account) and the same
        // trimmed title. The id fallback checks neither the kind nor parentId.
        val match = localLive.firstOrNull {
            it.parentId == null && !it.deleted &&
                (it.tokenHost || it.isToken()) == isTok &&
                it.title.trim() == item.title.trim() && it.id !in mergedPlatformIds
        } ?: localLive.firstOrNull { it.id == item.id && it.id !in mergedPlatformIds }   // 本机改过名的同一条目（同 id）
        // Children are found by the incoming parent's id, not by match.id.
        val importedChildren = incoming.filter { it.parentId == item.id }

        if (match == null) {
            // 全新条目 → 直接新增（主级 + 其下全部子动态）
            additions += item
            // When there is no match, the children keep parentId = item.id, and the parent is
            // added under that same id.
            additions += importedChildren
            continue
        }
        mergedPlatformIds += match.id
        val ctx = item.title.ifBlank { "（未命名平台）" }

        // —— 主级：网址（两边都有且不同 → 冲突逐条选，绝不静默覆盖）。
        if (match.url.isNotBlank() && item.url.isNotBlank() && match.url.trim() != item.url.trim()) {
            conflicts += ImportConflict(match.id, ctx, "网址", match.url, item.url) { it.copy(url = item.url) }
        }
        // Only the id fallback can reach this with different titles, because title matching
        // already required equal trimmed titles.
        field(match.id, ctx, "标题", match.title, item.title) { it.copy(title = item.title) }

        // —— 把导入档的子动态逐个匹配本地子项：
        for (imp in importedChildren) {
            // 先认成同一账号：该平台下 账号+标题 都同。
            var cMatch = localLive.firstOrNull {
                it.parentId == match.id &&
                    it.username.trim() == imp.username.trim() &&
                    it.title.trim() == imp.title.trim() && it.id !in usedChildIds
            }
            // 再退：同平台挂同一（非空）账号。
            if (cMatch == null) cMatch = localLive.firstOrNull {
                it.parentId == match.id && imp.username.isNotBlank() &&
                    it.username.trim() == imp.username.trim() && it.id !in usedChildIds
            }
            // 最后：本机改过名的同一账号（同 id），不能当新增把它顶掉。
            if (cMatch == null) cMatch = localLive.firstOrNull { it.id == imp.id && it.id !in usedChildIds }

            // Claimed children are marked as used, so later imported children cannot pick the same
            // local entry.
            if (cMatch != null) {
                // —— 同一账号：只记冲突，绝不动已有值。
                //    定位标签取导入项账号，账号空再取标题。
                usedChildIds += cMatch.id
                // For example, username "" with title "Mail" gives the label "Site › Mail".
                val who = imp.username.ifBlank { imp.title }
                val accountCtx = "$ctx › $who"
                field(cMatch.id, accountCtx, "标题", cMatch.title, imp.title) { it.copy(title = imp.title) }
                field(cMatch.id, accountCtx, "备注", cMatch.note, imp.note) { it.copy(note = imp.note) }
                // The branch follows the imported child's kind, not the local one's.
                if (imp.isToken()) {
                    val localTotp = cMatch.totp
                    // If the imported child has no totp, this moves on to the next imported child
                    // with no token fields compared.
                    val importedTotp = imp.totp ?: continue
                    // With no local totp, the local side shows as "", and choosing the import
                    // takes the whole imported totp, not just its secret. Each choice edits the
                    // entry's current totp, so several chosen fields add up.
                    field(cMatch.id, accountCtx, "密钥", localTotp?.secret ?: "", importedTotp.secret) { it.copy(totp = (it.totp ?: importedTotp).copy(secret = importedTotp.secret)) }
                    // Algorithm, digits and period are compared only when a local totp exists.
                    // Without one, choosing the secret brings all of these fields with it.
                    if (localTotp != null && localTotp.algorithm != importedTotp.algorithm)
                        conflicts += ImportConflict(cMatch.id, accountCtx, "算法", localTotp.algorithm.name, importedTotp.algorithm.name) {
                            it.copy(totp = (it.totp ?: localTotp).copy(algorithm = importedTotp.algorithm))
                        }
                    if (localTotp != null && localTotp.digits != importedTotp.digits)
                        conflicts += ImportConflict(cMatch.id, accountCtx, "位数", "${localTotp.digits} 位", "${importedTotp.digits} 位") {
                            it.copy(totp = (it.totp ?: localTotp).copy(digits = importedTotp.digits))
                        }
                    if (localTotp != null && localTotp.period != importedTotp.period)
                        conflicts += ImportConflict(cMatch.id, accountCtx, "周期", "${localTotp.period} 秒", "${importedTotp.period} 秒") {
                            it.copy(totp = (it.totp ?: localTotp).copy(period = importedTotp.period))
                        }
                } else {
                    // Password and url are compared only for non-token children, both through the
                    // trimmed-equality check.
                    field(cMatch.id, accountCtx, "密码", cMatch.password, imp.password) { it.copy(password = imp.password) }
                    field(cMatch.id, accountCtx, "网址", cMatch.url, imp.url) { it.copy(url = imp.url) }
                }
            } else {
                // —— 本地没有这个账号：挂到本地平台下作为新增子项。
                additions += imp.copy(parentId = match.id)
            }
        }
    }
    return ImportPlan(additions, conflicts, sourceLabel)
}

/**
 * 应用合并结果：新增 + 用户选了「导入」的冲突，写回本地仓库。
 */
fun applyImport(plan: ImportPlan) {
    // One timestamp is shared by every item that a chosen conflict edits.
    val now = nowMillis()
    // The map is built from the current AppState vault, not from the list given to planImport. A
    // conflict whose item has since disappeared is skipped.
    val merged = AppState.vault.items.associateBy { it.id }.toMutableMap()
    for (c in plan.conflicts) {
        if (c.choice == ImportChoice.IMPORTED) {
            val old = merged[c.itemId] ?: continue
            // Only edited items get the new updatedAt; additions keep their own.
            merged[c.itemId] = c.applyImported(old).copy(updatedAt = now)
        }
    }
    // Additions are written after conflict edits and replace any existing item with the same id;
    // planImport matches live items by id, so only a deleted one is replaced.
    for (n in plan.additions) merged[n.id] = n
    // The map keeps insertion order, so existing items stay in place and new ids are appended at
    // the end.
    AppState.replaceItems(merged.values.toList())
    PendingImport.plan = null
}

/** 算法字符串 → TotpAlgorithm（大小写、连字符均宽松）。 */
fun parseAlgorithm(text: String): TotpAlgorithm =
    when (text.trim().uppercase().replace("-", "")) {
        "SHA256" -> TotpAlgorithm.SHA256
        "SHA512" -> TotpAlgorithm.SHA512
        else -> TotpAlgorithm.SHA1
    }
