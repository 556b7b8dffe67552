/*
 * Turns an import file into items by picking a reader from the lowercased extension. The result is
 * either ImportRead.Ok with the items and a source label, or Fail with a message for the user. A
 * .pm backup passes through session, text, file-format, decryption and JSON steps, and each step
 * can stop early with its own message.
 */
package com.solvevel.shared.importer

import com.solvevel.shared.crypto.decryptBody
import com.solvevel.shared.crypto.parseVaultFile
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.jsonCodec
import com.solvevel.shared.vault.Vault

/**
 * 读一份待导入文件 → 拿到条目列表。按扩展名分流：
 *  - .xlsx：本程序自己导出的固定格式表格（[XlsxImport]），无需密码；
 *  - .pm：当前账号 vault.pm 备份，用已解锁的 vk 解出条目。
 * 其它扩展名给明确提示，不静默失败。
 */
fun readImportFile(fileName: String, bytes: ByteArray): ImportRead {
    // Lowercasing lets ".PM" and ".XLSX" through as well.
    val name = fileName.lowercase()
    return when {
        name.endsWith(".pm") -> readPm(bytes)
        name.endsWith(".xlsx") -> {
            // A null result from parse means no usable data; the file name becomes the source
            // label.
            val items = XlsxImport.parse(bytes)
                ?: return ImportRead.Fail("这张表格里没读到密码库/动态令牌的数据（要选本程序导出的 xlsx）")
            ImportRead.Ok(items, fileName)
        }
        else -> ImportRead.Fail("只支持导入 vault.pm 备份文件或本程序导出的 .xlsx 表格")
    }
}

/** 当前账号的 vault.pm：用已解锁的 vault key 解出条目。 */
private fun readPm(bytes: ByteArray): ImportRead {
    // The session is checked first because its vk is needed for decryption.
    val session = AppState.session
        ?: return ImportRead.Fail("现在还没解锁账户，先解锁再导入")
    val json = runCatching { bytes.decodeToString() }.getOrNull()
        ?: return ImportRead.Fail("这个备份文件读不出来（不是文本）")
    val file = parseVaultFile(json.trim())
        ?: return ImportRead.Fail("这不是当前版本的库文件（需要 vault.pm）")
    // A null result from decryptBody is reported as a key mismatch.
    val body = decryptBody(file, session.vk)
        ?: return ImportRead.Fail("这个 vault.pm 不是当前账户导出的（密钥对不上），换一份再试")
    val vault = runCatching { jsonCodec.decodeFromString<Vault>(body) }.getOrNull()
        ?: return ImportRead.Fail("库文件内容损坏，解不出条目")
    // Deleted items are dropped, so a backup holding only deleted items fails. The label is always
    // "vault.pm", whatever the file name.
    val items = vault.items.filterNot { it.deleted }
    if (items.isEmpty()) return ImportRead.Fail("这份备份里没有任何条目")
    return ImportRead.Ok(items, "vault.pm")
}
