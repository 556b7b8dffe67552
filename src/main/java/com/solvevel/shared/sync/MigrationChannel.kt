/*
 * Declares a migration source: an item box plus an optional account listing.
 */
package com.solvevel.shared.sync

/**
 * 迁移渠道：提供一个 [ItemBox] 和该渠道上的账号列表。
 */
interface MigrationChannel {
    fun listAccounts(): List<Pair<String, String>>?
    val box: ItemBox
}
