package com.solvevel.shared.sync

// WebDavBox 的短名封装
fun webdavListAccounts(): List<Pair<String, String>>? = WebDavBox.listAccounts()
fun webdavInsecureBlocked(): Boolean = WebDavBox.insecureBlocked()

/** WebDAV 是否已配置。 */
fun webdavConfigured(): Boolean = WebDavBox.isConfigured()

/** 迁移渠道：拿指定 (url, user, pass, folder) 造探针（不影响主 cfg）。 */
fun migrationProbe(url: String, user: String, pass: String, folder: String): MigrationChannel =
    object : MigrationChannel {
        override fun listAccounts(): List<Pair<String, String>>? =
            WebDavBox.listAccounts(Triple(WebDavBox.baseUrl(url), user, pass))   // 迁移渠道列全仓
        // The box uses the folder URL, while listAccounts uses the base URL; the probe's own cfg
        // leaves the singleton untouched.
        override val box: ItemBox = WebDavItemBox(Triple(WebDavBox.folderUrl(url, folder), user, pass))
    }

/**
 * 平台侧要挂给同步的 ItemBox 列表：已配置的 WebDAV（单个），未配置返回空。
 *
 * 默认配置直接构建 WebDavItemBox()（无参 → 走 WebDavBox 单例 cfg）。
 * 迁移探针用 migrationProbe(...) 造独立实例，不动单例。
 */
fun platformItemBoxes(): List<ItemBox> = if (webdavConfigured()) listOf(WebDavItemBox()) else emptyList()
