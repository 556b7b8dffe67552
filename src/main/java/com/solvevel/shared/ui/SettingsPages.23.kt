package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.QuickAction
import com.solvevel.shared.design.QuickActionsSheet
import com.solvevel.shared.design.SectionLabel
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.export.exportTableBytes
import com.solvevel.shared.export.exportVaultPmBytes
import com.solvevel.shared.importer.ImportRead
import com.solvevel.shared.importer.PendingImport
import com.solvevel.shared.importer.applyImport
import com.solvevel.shared.importer.planImport
import com.solvevel.shared.importer.readImportFile
import com.solvevel.shared.state.AppState

@Composable
fun ImportExportPage() {
    // Export and import results are kept apart so each appears under its own group.
    var msg by remember { mutableStateOf("") }
    var importMsg by remember { mutableStateOf("") }
    var askXlsx by remember { mutableStateOf(false) }

    // 判重页选完返回后，显示结果
    LaunchedEffect(Unit) {
        // Read once when the page enters composition; clearing it keeps the same result from
        // showing again on a later visit.
        if (PendingImport.doneMessage.isNotEmpty()) {
            importMsg = PendingImport.doneMessage
            PendingImport.doneMessage = ""
        }
    }

    // 选文件（.pm 或 .xlsx）
    val openFile = rememberOpenFileLauncher { name, bytes ->
        when (val got = readImportFile(name, bytes)) {
            is ImportRead.Fail -> importMsg = got.message
            is ImportRead.Ok -> {
                // Compares the file's items against the items already in the current vault.
                val plan = planImport(got.items, AppState.vault.items, got.label)
                // Only a plan without conflicts is applied right here; otherwise the plan is
                // parked in PendingImport for the conflict page, and that page's result returns
                // through doneMessage.
                if (plan.conflicts.isEmpty()) {
                    // 不重复：直接并入当前 Vault
                    applyImport(plan)
                    importMsg = "已导入 ${plan.newCount} 条"
                } else {
                    // 有重复：进判重页让用户选
                    PendingImport.plan = plan
                    Nav.push("importconflicts")
                }
            }
        }
    }

    val saveFile = rememberSaveFileLauncher { ok ->
        msg = if (ok) "已导出" else "导出失败"
    }
    // Null means the vault contents could not be read, so no save dialog is opened and only the
    // error is shown.
    fun save(ext: String, mime: String, bs: ByteArray?) {
        if (bs == null) msg = "导出失败：没能读到库内容"
        else saveFile(exportFileName(ext), mime, bs)
    }

    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        SectionLabel("导出")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                EntryRow("导出加密库文件（vault.pm）", onClick = {
                    save("pm", "application/octet-stream", exportVaultPmBytes())
                })
                ThinDivider()
                EntryRow("导出表格（xlsx）", onClick = { askXlsx = true })
                if (msg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp)); Text(msg, color = AppC.accent, fontSize = 12.sp)
                }
            }
        }
    }

    if (askXlsx) {
        // Remembered inside the if-block, so it resets each time the sheet is reopened; within one
        // showing it stays true after the first tap, so further taps are ignored.
        var busy by remember { mutableStateOf(false) }
        val actions = listOf(
            QuickAction("导出含密码的表格", primary = true) {
                if (!busy) { busy = true
                    save("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", exportTableBytes(true)) }
            },
            QuickAction("导出不含密码的表格") {
                if (!busy) { busy = true
                    save("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", exportTableBytes(false)) }
            },
        )
        QuickActionsSheet(actions = actions, onDismiss = { askXlsx = false })
    }

    Spacer(Modifier.height(14.dp))

    Column(Modifier.fillMaxWidth()) {
        SectionLabel("导入")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                EntryRow("从备份文件导入（.pm / .xlsx）", onClick = { openFile() })
                if (importMsg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp)); Text(importMsg, color = AppC.accent, fontSize = 12.sp)
                }
            }
        }
    }
}
