package com.solvevel.shared.sync

/** 渠道里的空间分区（目录），以及根下的旧库文件名。 */
const val DIR_ITEMS = "items"
const val DIR_DEVICES = "devices"
const val DIR_TRASH = "trash"
const val LEGACY_VAULT_FILE = "vault.pm"
private const val LEGACY_MIGRATED = "migrated"

/**
 * 条目文件名带上修改时间：<hash>.<ts>.pm。
 */
fun itemFileName(hash: String, ts: Long): String = "$hash.$ts.pm"

/** 解析 items 里的文件名 → (hash, ts)。不带 ts 或 hash 不是 32 位时返回 null。 */
fun parseItemName(name: String): Pair<String, Long>? {
    val base = name.substringAfterLast('/').removeSuffix(".pm")
    val cut = base.lastIndexOf('.')
    // The split is at the last dot, so cut 0 means an empty hash and -1 means there is no
    // timestamp part.
    if (cut <= 0) return null
    val ts = base.substring(cut + 1).toLongOrNull() ?: return null
    val hash = base.substring(0, cut)
    if (ts <= 0 || hash.length != 32) return null
    return hash to ts
}
