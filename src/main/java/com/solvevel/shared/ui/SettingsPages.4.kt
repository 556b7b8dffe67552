package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.state.AppState

@Composable
fun MultiAccountPage() {
    var showSwitch by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Null means no account has been picked for deletion.
    var deleteCode by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        PmGroup(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                EntryRow("添加账户", onClick = { AppState.openAddAccountDialog() })
                ThinDivider()
                EntryRow("切换账户", onClick = { showSwitch = true })
                ThinDivider()
                EntryRow("删除账户", onClick = { showDelete = true })
            }
        }
    }
    if (showSwitch) {
        val router = AuthRouter
        router.AccountSwitchDialog(onDismiss = { showSwitch = false }, isMultiAccount = true)
    }
    if (showDelete) {
        AccountDeleteDialog(
            onDismiss = { showDelete = false },
            onPick = { deleteCode = it },
        )
    }
    // A delegated state property cannot be smart-cast, so the value is copied into a local before
    // the null check.
    val s = deleteCode
    if (s != null) {
        // This dialog depends only on deleteCode. Picking does not clear showDelete, so both
        // dialogs can be open together. Confirming sets the code back to null and closes this one.
        DeleteAccountConfirmDialog(code = s, onConfirm = { deleteCode = null })
    }
}
