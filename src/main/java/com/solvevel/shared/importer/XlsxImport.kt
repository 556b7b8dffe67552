/*
 * Reads an .xlsx archive by unzipping it, taking sheet names from the workbook and pulling cell
 * text out of each worksheet with regular expressions. parse turns the password sheet and then the
 * token sheet into items through one shared ItemFactory, so ids and sort keys keep counting across
 * both sheets. Within a sheet, a platform row opens a group, and the account or token rows after
 * it become that platform's children until the next platform row.
 */
package com.solvevel.shared.importer

import com.solvevel.shared.crypto.TotpConfig
import com.solvevel.shared.crypto.normalizeBase32
import com.solvevel.shared.export.EXPORT_SHEET_PASSWORDS
import com.solvevel.shared.export.EXPORT_SHEET_TOKENS
import com.solvevel.shared.export.zipUnpack
import com.solvevel.shared.vault.VaultItem

/**
 * Standard `.xlsx` (Office Open XML) reader for the importer.
 */
object XlsxImport {

    /** Parse an [.xlsx] file → the importable vault items (passwords then tokens), or null if unreadable. */
    fun parse(bytes: ByteArray): List<VaultItem>? {
        // An archive that cannot be unpacked, or has no workbook part, counts as unreadable.
        val files = zipUnpack(bytes) ?: return null
        val workbook = files["xl/workbook.xml"]?.decodeToString() ?: return null
        // Names are kept in workbook order and unescaped, so they can be compared with the export
        // sheet constants.
        val sheets = Regex("<sheet[^>]*name=\"([^\"]*)\"").findAll(workbook).map { unescape(it.groupValues[1]) }.toList()
        if (sheets.isEmpty()) return null
        // The i-th listed sheet is assumed to live in sheet<i+1>.xml. If that part is missing, the
        // lambda yields null and the sheet is dropped, while the other sheets still load.
        val data = sheets.mapIndexed { i, name -> name to rows(files["xl/worksheets/sheet${i + 1}.xml"]?.decodeToString() ?: return@mapIndexed null) }
            .filterNotNull().toMap()
        val factory = ItemFactory()
        val out = mutableListOf<VaultItem>()
        data[EXPORT_SHEET_PASSWORDS]?.let { out += passwordItems(it, factory) }
        data[EXPORT_SHEET_TOKENS]?.let { out += tokenItems(it, factory) }
        // A file with neither known sheet, or with no usable rows, is reported as null, the same
        // as an unreadable one.
        return out.takeIf { it.isNotEmpty() }
    }

    // Password sheet: platform rows followed by their account rows.
    private fun passwordItems(rows: List<Map<Int, String>>, f: ItemFactory): List<VaultItem> {
        val idx = header(rows) ?: return emptyList()
        val out = mutableListOf<VaultItem>()
        // Account rows that come before any platform row have no parent and are skipped.
        var currentId: String? = null
        for (row in rows.drop(1)) {
            // A header that is missing gives index -1, which no cell has, so the value falls back
            // to "".
            val title = row[idx["标题"]] ?: ""
            val kind = row[idx["类别"]] ?: ""
            if (kind == "平台") { val url = row[idx["网址"]] ?: ""; val n = f.platform(title, url, false, row[idx["备注"]] ?: ""); currentId = n.id; out += n }
            else if (kind == "账号" && currentId != null) out += f.account(currentId, title, row[idx["账号"]] ?: "", row[idx["密码"]] ?: "",
                row[idx["备注"]] ?: "", row[idx["网址"]] ?: "", null)
        }
        return out
    }

    // Token sheet: platform rows followed by their token rows; a token without a platform becomes a standalone item.
    private fun tokenItems(rows: List<Map<Int, String>>, f: ItemFactory): List<VaultItem> {
        val idx = header(rows) ?: return emptyList()
        val out = mutableListOf<VaultItem>()
        var currentId: String? = null
        for (row in rows.drop(1)) {
            val title = row[idx["标题"]] ?: ""; val url = row[idx["网址"]] ?: ""
            when (row[idx["类型"]] ?: "") {
                "平台" -> { val n = f.platform(title, url, true); currentId = n.id; out += n }
                "动态令牌" -> {
                    // Blank secrets give a null config, so the row is still imported, just without
                    // a token.
                    val cfg = totpOf(row[idx["密钥"]] ?: "", row[idx["算法"]], row[idx["位数"]], row[idx["周期"]])
                    if (currentId != null) out += f.account(currentId, title, row[idx["账号"]] ?: "", "", "", url, cfg)
                    else { val n = f.platform(title, url, true); out += n.copy(username = row[idx["账号"]] ?: "", totp = cfg) }
                }
            }
        }
        return out
    }

    private fun totpOf(secret: String, algo: String?, digitsText: String?, periodText: String?): TotpConfig? {
        if (secret.isBlank()) return null
        // If normalizeBase32 rejects the secret, the trimmed, uppercased raw text is kept as the
        // secret instead.
        val s = normalizeBase32(secret) ?: secret.trim().uppercase()
        // Non-digits are stripped first, so "8 digits" gives 8. The value is clamped to 6..10 (12
        // becomes 10), and blank input defaults to 6.
        val digits = (digitsText ?: "").filter { it.isDigit() }.toIntOrNull()?.coerceIn(6, 10) ?: 6
        // The period is clamped to 1..3600, and blank input defaults to 30.
        val period = (periodText ?: "").filter { it.isDigit() }.toIntOrNull()?.coerceIn(1, 3600) ?: 30
        return TotpConfig(s, parseAlgorithm(algo ?: ""), digits, period)
    }

    /** Header of a sheet = its first row: trimmed header name → column index, blank names dropped. */
    private fun header(rows: List<Map<Int, String>>): Cols? =
        rows.firstOrNull()?.let { first -> Cols(first.map { (col, name) -> name.trim() to col }.filter { it.first.isNotEmpty() }.toMap()) }

    private class Cols(private val headerIndex: Map<String, Int>) {
        operator fun get(name: String): Int = headerIndex[name] ?: -1
    }

    /** Parse all non-empty rows of a sheet into col-index→value maps (inline `<t>` text, unescaped). */
    private fun rows(xml: String): List<Map<Int, String>> {
        val out = mutableListOf<Map<Int, String>>()
        // The non-greedy match takes one row at a time; rows with no cells are dropped below.
        for (row in Regex("<row[^>]*>(.*?)</row>", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
            val cells = HashMap<Int, String>()
            // Only text inside a <t> element is read. A cell without one, including a self-closing
            // cell, maps to "".
            for (c in Regex("<c r=\"([A-Z]+)\\d+\"[^>]*?(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL).findAll(row.groupValues[1])) {
                cells[colIndex(c.groupValues[1])] = unescape(Regex("<t[^>]*>(.*?)</t>", RegexOption.DOT_MATCHES_ALL).find(c.groupValues[2])?.groupValues?.get(1) ?: "")
            }
            if (cells.isNotEmpty()) out += cells
        }
        return out
    }

    /**
     * Base-26 with A=1, shifted to zero-based: "A" gives 0, "Z" gives 25, and "AA" gives 1*26+1-1
     * = 26.
     */
    private fun colIndex(letters: String): Int { var n = 0; for (ch in letters) n = n * 26 + (ch - 'A' + 1); return n - 1 }
    /**
     * &amp; is replaced last so that "&amp;lt;" decodes to "&lt;" rather than "<".
     */
    private fun unescape(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
