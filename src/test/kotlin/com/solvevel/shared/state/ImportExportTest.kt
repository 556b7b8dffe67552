/*
 * Exports the vault as .pm and .xlsx bytes, reads them back through readImportFile, and feeds the
 * result to planImport against the current items. planImport splits the incoming list into
 * additions and per-field conflicts, each carrying a choice. applyImport writes the plan into
 * AppState and clears PendingImport.plan. Local items are changed between steps so every plan has
 * known conflicts: a conflict keeps the local value unless set to IMPORTED, an item matched by id
 * is never an addition, and a purged item comes back as an addition.
 */
package com.solvevel.shared.state

import com.solvevel.shared.crypto.TotpAlgorithm
import com.solvevel.shared.crypto.TotpConfig
import com.solvevel.shared.export.exportTableBytes
import com.solvevel.shared.export.exportVaultPmBytes
import com.solvevel.shared.importer.ImportChoice
import com.solvevel.shared.importer.ImportRead
import com.solvevel.shared.importer.PendingImport
import com.solvevel.shared.importer.applyImport
import com.solvevel.shared.importer.planImport
import com.solvevel.shared.importer.readImportFile
import com.solvevel.shared.vault.ItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 导出 .pm / .xlsx（带或不带密码）再读回；导入时冲突逐条选本地或导入档。 */
@RunWith(RobolectricTestRunner::class)
class ImportExportTest {

    /**
     * Casts straight to ImportRead.Ok, so any other read result fails the test with a
     * ClassCastException.
     */
    private fun read(name: String, bytes: ByteArray) = (readImportFile(name, bytes) as ImportRead.Ok).items

    @Test
    fun exportReadBackAndImportWithConflictChoices() {
        startApp()
        createLocalAccount()
        val mail = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱") }
        val work = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "u1", password = "pw1", note = "旧备注") }
        val bank = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "银行") }
        // tokenHost marks this entry as the parent that the token entry below is added under.
        val google = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "Google", tokenHost = true) }
        val otp = TotpConfig("GEZDGNBVGY3TQOJQ")
        val token = AppState.addItem(google.id, ItemKind.ENTRY) { it.copy(title = "Google", username = "b@x.com", totp = otp) }
        flushSaves()
        val pm = exportVaultPmBytes()!!
        // withSecrets = true keeps passwords in the table; the second table export below leaves
        // them empty.
        val xlsx = exportTableBytes(withSecrets = true)!!

        // 读回：表格带密码 / 不带密码；.pm 原样解出条目。
        assertEquals("pw1", read("账单.xlsx", xlsx).first { it.username == "u1" }.password)
        assertEquals("", read("账单.xlsx", exportTableBytes(withSecrets = false)!!).first { it.username == "u1" }.password)
        // The .pm keeps item ids, so all five ids read back unchanged.
        assertEquals(setOf(mail.id, work.id, bank.id, google.id, token.id), read("vault.pm", pm).map { it.id }.toSet())

        // 本地接着改：换密码、改备注、删掉「银行」。
        AppState.updateItem(work.id) { it.copy(password = "pw2", note = "新备注") }
        AppState.softDelete(bank.id)
        // Purging removes 银行 outright, so the next import has to offer it as new rather than as a
        // conflict.
        AppState.purgeForever(bank.id)

        // 导入 .xlsx：「银行」是新增；同一账号的密码、备注两处冲突，密码选导入档，备注留本地。
        val plan = planImport(read("账单.xlsx", xlsx), AppState.vault.items, "账单.xlsx")
        // Set here so that applyImport clearing PendingImport.plan can be checked afterwards.
        PendingImport.plan = plan
        assertEquals(listOf("银行"), plan.additions.map { it.title })
        assertEquals(setOf("密码", "备注"), plan.conflicts.map { it.field }.toSet())
        plan.conflicts.first { it.field == "密码" }.choice = ImportChoice.IMPORTED
        // Password is IMPORTED and the note keeps its default, so the file's pw1 replaces pw2
        // while 新备注 stays.
        applyImport(plan)
        assertNull(PendingImport.plan)
        val merged = AppState.vault.items.first { it.id == work.id }
        assertEquals("pw1", merged.password)
        assertEquals("新备注", merged.note)
        assertTrue(AppState.vault.items.any { it.title == "银行" && !it.deleted })

        // 导入 .pm：与现状一致的条目不起冲突，也不重复新增。
        val again = planImport(read("vault.pm", pm), AppState.vault.items, "vault.pm")
        // Only the note still differs: the .pm holds 旧备注 against the local 新备注, and the password
        // was already taken back to pw1.
        assertEquals(listOf("备注"), again.conflicts.map { it.field })
        assertTrue(again.additions.isEmpty())

        // 本机把「邮箱」改了名、令牌换了密钥和算法：同 id 的条目起冲突而不是被当新增顶掉；
        // 密钥、算法都选导入档，两处都落地。
        AppState.updateItem(mail.id) { it.copy(title = "电子邮箱") }
        AppState.updateItem(token.id) { it.copy(totp = TotpConfig("JBSWY3DPEHPK3PXP", TotpAlgorithm.SHA256)) }
        val third = planImport(read("vault.pm", pm), AppState.vault.items, "vault.pm")
        assertTrue(third.additions.isEmpty())
        // Title and note keep their default local choice; only the secret and algorithm are
        // switched to the imported side.
        assertEquals(setOf("标题", "备注", "密钥", "算法"), third.conflicts.map { it.field }.toSet())
        third.conflicts.filter { it.field == "密钥" || it.field == "算法" }.forEach { it.choice = ImportChoice.IMPORTED }
        applyImport(third)
        assertEquals("电子邮箱", AppState.vault.items.first { it.id == mail.id }.title)
        assertEquals("工作", AppState.vault.items.first { it.id == work.id }.title)
        // Taking both the secret and the algorithm from the file makes the token's totp equal the
        // original config again.
        assertEquals(otp, AppState.vault.items.first { it.id == token.id }.totp)
    }
}
