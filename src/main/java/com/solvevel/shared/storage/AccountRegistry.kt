/*
 * Keeps a per-device list of account entries (code, display name, lastUsed, pending and kicked
 * flags) and a current code in one observable Compose state, persisted as JSON. Every mutator
 * builds a new AccountsRegistry through copy, assigns it and then calls save, so observers get one
 * snapshot per change and disk follows memory. Reads only inspect the snapshot, so load must run
 * first for them to reflect disk; migrateLegacyIfNeeded calls load itself before moving root-level
 * files into an account directory and registering that code as current. remove and
 * pruneEmptyAccounts both use hasLocalData and lastUsed to pick the next current account.
 */
package com.solvevel.shared.storage

import androidx.compose.runtime.mutableStateOf
import com.solvevel.shared.state.jsonCodec
import com.solvevel.shared.sync.randomAccountCode
import com.solvevel.shared.util.nowMillis
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 账号目录注册表：维护当前设备上所有账号的 {code,name} 列表与"当前账号"。
 */
object AccountRegistry {

    /**
     * Holds immutable snapshots; replacing the value, not mutating the lists inside it, is what
     * lets readers of data observe changes.
     */
    private val dataState = mutableStateOf(AccountsRegistry())

    /** 注册表当前内容（可观察状态）。 */
    val data: AccountsRegistry get() = dataState.value

    /**
     * A getter, so the path is re-evaluated on every load and save instead of being fixed when the
     * object is first used.
     */
    private val path get() = accountsRegistryPath()

    /** 从磁盘读取注册表；缺失/解析失败则回落默认。 */
    fun load() {
        // A missing file gives null, and a malformed one is swallowed by runCatching, so both end
        // up as a null stored value.
        val stored = readText(path)?.let {
            runCatching { jsonCodec.decodeFromString(AccountsRegistry.serializer(), it) }.getOrNull()
        }
        // The fallback replaces any in-memory state, so loading a corrupt file leaves an empty
        // registry.
        dataState.value = stored ?: AccountsRegistry()
    }

    private fun save() {
        // The whole snapshot is rewritten on each change; there are no partial updates.
        writeText(path, jsonCodec.encodeToString(AccountsRegistry.serializer(), dataState.value))
    }

    /** 当前设备上已注册的账号数量。 */
    fun count(): Int = dataState.value.accounts.size

    /** 全部账号条目（登录页列表用）。 */
    fun list(): List<AccountEntry> = dataState.value.accounts

    /**
     * 读机器唯一码对应的"账号名称"（展示用，可改，可重名）；注册表未登记或名称为空时
     * 回落读账号目录里的 account.json，仍读不到则返回 code 本身。
     */
    fun nameOf(code: String): String {
        // A registry name wins only when it is non-blank; a blank one falls through to
        // account.json.
        dataState.value.accounts.firstOrNull { it.code == code }?.name
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val n = runCatching {
            // A missing account.json becomes an empty string that fails to parse; runCatching
            // turns that, or a non-object root, into null, so the code itself is returned.
            jsonCodec.parseToJsonElement(readText(joinPath(accountDirOf(code), "account.json")) ?: "")
                .jsonObject["accountName"]?.jsonPrimitive?.content
        }.getOrNull()
        return n?.takeIf { it.isNotBlank() } ?: code
    }

    /**
     * 返回当前账号 code；无可用账号返回 null。
     * 只返回注册表记录的"当前账号"本身，不做回落。
     * 当前账号被删时由 [remove] 改写 current 字段。
     */
    fun currentCode(): String? {
        val curr = dataState.value.current
        // A current code that matches no entry yields null rather than a stale value.
        return curr.takeIf { it.isNotBlank() && dataState.value.accounts.any { a -> a.code == curr } }
    }

    /** 新增一个账号条目（已存在则忽略）；不设为当前账号。pending=按 code 创建的空账号，未首登初始化。 */
    fun add(code: String, name: String, pending: Boolean = false) {
        // A duplicate code is a silent no-op, so the existing name and flags are kept.
        if (dataState.value.accounts.any { it.code == code }) return
        dataState.value = dataState.value.copy(
            accounts = dataState.value.accounts + AccountEntry(code, name, nowStamp(), pending),
        )
        save()
    }

    /** 该账号是否在本机还未首登初始化。 */
    fun isPending(code: String?): Boolean =
        code != null && dataState.value.accounts.firstOrNull { it.code == code }?.pending == true

    /** 该账号是否被标记为踢出（本机无法登录）。 */
    fun isKicked(code: String?): Boolean =
        code != null && dataState.value.accounts.firstOrNull { it.code == code }?.kicked == true

    fun markKicked(code: String?) {
        // Null or unknown codes return before any state change or disk write.
        if (code == null || dataState.value.accounts.none { it.code == code }) return
        dataState.value = dataState.value.copy(
            accounts = dataState.value.accounts.map {
                if (it.code == code) it.copy(kicked = true) else it
            },
        )
        save()
    }

    /** 清除被踢标记，恢复可登入。 */
    fun clearKicked(code: String?) {
        if (code == null || dataState.value.accounts.none { it.code == code }) return
        dataState.value = dataState.value.copy(
            accounts = dataState.value.accounts.map {
                if (it.code == code) it.copy(kicked = false) else it
            },
        )
        save()
    }

    /** 标记为未首登初始化。 */
    fun markPending(code: String) = setPending(code, true)

    /** 清掉 pending 标记。 */
    fun markInitialized(code: String) = setPending(code, false)

    private fun setPending(code: String, v: Boolean) {
        if (dataState.value.accounts.none { it.code == code }) return
        dataState.value = dataState.value.copy(
            accounts = dataState.value.accounts.map { if (it.code == code) it.copy(pending = v) else it },
        )
        save()
    }

    /** 设 code 为当前账号，并把它的 lastUsed 刷新为当前。 */
    fun setCurrent(code: String) {
        // Unknown codes leave current untouched, so current only ever gets a registered code from
        // here.
        if (dataState.value.accounts.none { it.code == code }) return
        dataState.value = dataState.value.copy(
            current = code,
            accounts = dataState.value.accounts.map {
                // Only the chosen entry's lastUsed moves forward; remove and pruneEmptyAccounts
                // rank by this value.
                if (it.code == code) it.copy(lastUsed = nowStamp()) else it
            },
        )
        save()
    }

    /**
     * 更换机器唯一码（账号隔离身份）：条目 code 改为新码，current 同步跟随。
     * 新码已存在（冲突）则不改。
     */
    fun changeCode(old: String, new: String) {
        // The three guards run in order: same code, unknown old code, taken new code; each aborts,
        // which keeps codes unique.
        if (old == new) return
        if (dataState.value.accounts.none { it.code == old }) return
        if (dataState.value.accounts.any { it.code == new }) return
        // Current follows the rename only when it pointed at the old code.
        val newCurrent = if (dataState.value.current == old) new else dataState.value.current
        dataState.value = dataState.value.copy(
            current = newCurrent,
            accounts = dataState.value.accounts.map {
                if (it.code == old) it.copy(code = new) else it
            },
        )
        save()
    }

    /** 改账号显示名称（不动 code/目录/口令；可重名）。 */
    fun rename(code: String, name: String) {
        // Blank names are rejected, so a name set here never triggers the fallback in nameOf.
        if (name.isBlank() || dataState.value.accounts.none { it.code == code }) return
        dataState.value = dataState.value.copy(
            accounts = dataState.value.accounts.map {
                if (it.code == code) it.copy(name = name) else it
            },
        )
        save()
    }

    /** 删除账号条目；若删的是当前账号，优先切到还有真实数据的账号，
     *  都没有则切到最近使用的剩余账号。无任何账号则置空。 */
    fun remove(code: String) {
        // Removing an unknown code still rewrites and saves an identical list.
        val remaining = dataState.value.accounts.filter { it.code != code }
        val curr = dataState.value.current
        // Example: removing current A with B (lastUsed 5, no data) and C (lastUsed 3, has data)
        // remaining picks C; if neither had data, B is picked.
        val next = if (curr == code) {
            // 优先切到"有数据"的最近使用剩余账号；都没有则回退最近使用剩余账号，
            // 都无则 null（current 置空）。
            remaining.filter { hasLocalData(it.code) }.maxByOrNull { it.lastUsed }
                ?: remaining.maxByOrNull { it.lastUsed }
        } else null
        dataState.value = dataState.value.copy(
            current = when {
                curr != code -> curr
                next != null -> next.code
                else -> ""
            },
            accounts = remaining,
        )
        save()
    }

    /**
     * 该账号目录是否存在真实账号数据（vault.pm / user.pmu / account.json，
     * 任一存在即视为"真实账号"）。注册表靠这个判断"空账号"。
     */
    fun hasLocalData(code: String): Boolean {
        // A blank code returns early, so accountDirOf is never called with it.
        if (code.isBlank()) return false
        val dir = accountDirOf(code)
        return listOf("vault.pm", "user.pmu", "account.json").any { fileExists(joinPath(dir, it)) }
    }

    /**
     * 清理注册表里"空账号"（该目录无任何真实账号文件）。
     * 若清掉的是当前账号，回切到最近使用的剩余账号，都无则置空。
     * 幂等；注册表无空账号条目时无操作。
     */
    fun pruneEmptyAccounts() {
        // Each entry costs up to three file-existence checks.
        val emptyCodes = dataState.value.accounts
            .filter { !hasLocalData(it.code) }.map { it.code }
        if (emptyCodes.isEmpty()) return
        val remaining = dataState.value.accounts.filter { it.code !in emptyCodes }
        val curr = dataState.value.current
        val newCurrent = if (curr in emptyCodes) {
            // No data preference is needed here, since every remaining entry passed hasLocalData.
            remaining.maxByOrNull { it.lastUsed }?.code ?: ""
        } else curr
        dataState.value = dataState.value.copy(current = newCurrent, accounts = remaining)
        save()
    }

    private fun nowStamp(): Long = nowMillis()

    /** 幂等迁移：
     *  - 旧版数据直接放在 data 根目录（vault.pm/user.pmu 等）而非 accounts/<code>/；
     *  - 读根目录 settings.json 里的 accountCode 作为"机器唯一码"→ 目录 accounts/<code>/。
     *  幂等三道防线：① DataDir 已有 accountCode（非旧版）即结束；② 注册表已含该 code 即结束；
     *  ③ 目标账号目录已有任一账号文件即结束（不覆盖）。 */
    fun migrateLegacyIfNeeded() {
        // A non-null accountCode means the per-account layout is already in use.
        if (DataDir.accountCode != null) return          // 防线①：非旧版
        load()                                           // 读已有注册表，供防线②判重
        val rootFiles = listOf("vault.pm", "user.pmu", "account.json")
        // 仍是旧版布局的标志：data 根目录存在任一真实账号文件。
        val hasLegacy =
            rootFiles.any { fileExists(joinPath(dataBaseDir(), it)) }
        // Without any root-level account file there is nothing to migrate, and the registry stays
        // as loaded.
        if (!hasLegacy) return

        // 机器唯一码记在根 settings.json 的 accountCode，作为目录名。
        val legacyCode = runCatching {
            jsonCodec.parseToJsonElement(readText(joinPath(dataBaseDir(), "settings.json")) ?: "")
                .jsonObject["accountCode"]?.jsonPrimitive?.content
        }.getOrNull()
        // 未写过 accountCode 时生成一个随机码。
        val code = if (legacyCode.isNullOrBlank()) randomAccountCode() else legacyCode

        // 防线②：注册表已含该 code，不重复迁移。
        if (dataState.value.accounts.any { it.code == code }) return

        // 防线③：拟建账号目录已有任一账号文件，绝不覆盖。
        val targetDir = accountDirOf(code)
        if (accountDirFiles.any { fileExists(joinPath(targetDir, it)) }) return

        // 1) 暂存旧版凭据并从旧键名下清除（设置账号 code 后键名作用域会变，需先读出再写回）。
        val credKeys = listOf("master", "webdav_pass", "vault_key", "user_pepper",
            "pin_salt", "pin_wrapped", "pin_len")
        // Only keys that currently hold a value are stashed, read while accountCode is still null.
        val stashed = credKeys.mapNotNull { k -> secureGet(k)?.let { k to it } }
        // Clearing happens before accountCode changes, so it targets the copies under the old key
        // names.
        stashed.forEach { secureRemove(it.first) }       // 按精确键名清除

        // 2) 把旧版根目录下的账号文件搬到 accounts/<code>/。
        for (name in accountDirFiles) {
            val src = joinPath(dataBaseDir(), name)
            // Files missing at the root are skipped; each one present is written to the target and
            // then deleted, so a rerun finds nothing at the root.
            val bytes = readBytes(src) ?: continue
            writeBytes(joinPath(targetDir, name), bytes)
            deleteFile(src)
        }

        // 3) 设置账号 code 后，把凭据写回该账号作用域下的键。
        DataDir.accountCode = code
        // These puts run after accountCode is set, so they land under the new account's keys.
        stashed.forEach { securePut(it.first, it.second) }

        // 4) 登记为当前账号：展示名取搬来的 account.json 里的 accountName（读不到则空串）。
        val displayName = runCatching {
            jsonCodec.parseToJsonElement(readText(joinPath(targetDir, "account.json")) ?: "")
                .jsonObject["accountName"]?.jsonPrimitive?.content
        }.getOrNull().orEmpty()
        // add must come before setCurrent, because setCurrent ignores codes that are not
        // registered.
        add(code, displayName)
        setCurrent(code)
    }
}
