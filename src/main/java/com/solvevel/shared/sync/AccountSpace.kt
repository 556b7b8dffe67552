package com.solvevel.shared.sync

/** Length of a numeric account code. */
const val ACCOUNT_CODE_LEN = 8

const val LEGACY_ACCOUNT_LABEL = "旧版账户"

/** A fixed-width 8-digit account code in [10000000, 99999999], retrying past
 *  codes for which [taken] returns true. */
fun randomAccountCode(taken: (String) -> Boolean = { false }): String {
    repeat(64) {
        val code = (10_000_000..99_999_999).random().toString()
        if (!taken(code)) return code
    }
    return (10_000_000..99_999_999).random().toString()
}

/** True for a bare 8-digit account code. */
fun isAccountCode(label: String): Boolean =
    label.length == ACCOUNT_CODE_LEN && label.all { it.isDigit() }

/** Maps an account name onto a single folder name; returns "" when nothing
 *  usable remains. */
fun accountFolderOf(name: String): String {
    // Replace each forbidden character with '_'.
    var filtered = name.trim()
    for (c in "/\\:*?\"<>|") filtered = filtered.replace(c, '_')
    val collapsed = filtered.replace(Regex("\\s+"), " ")
    val folder = collapsed.trim().trim('_')
    if (folder.isEmpty() || folder == "." || folder == "..") return ""
    val capped = if (folder.length <= 128) folder else folder.substring(0, 128).trim().trim('_')
    if (capped.isEmpty() || capped == "." || capped == "..") return ""
    return capped
}
