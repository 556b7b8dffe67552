/*
 * Shows a password prompt for a remote cloud account and, when the user submits it, checks that
 * password off the main thread before passing the result to afterRemoteCheck. The caller owns all
 * state as MutableState holders, which this form reads and writes directly. On submit, busy is
 * set, the remote error is cleared, verification and an optional conflict scan run on the IO
 * dispatcher, and the results are applied on Main, followed by flushUiState.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.state.AppState
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.util.flushUiState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only remotePass, remoteErr, showPass and busy are used here; every other parameter is passed
 * unchanged to afterRemoteCheck.
 */
@Composable
fun AccountMigrateForm(
    remotePass: MutableState<String>,
    remoteErr: MutableState<String>,
    showPass: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    askRemotePass: MutableState<Boolean>,
    err: MutableState<String>,
    askChangeCode: MutableState<Boolean>,
    scan: MutableState<AccountMigrate.Scan?>,
    askTakeCloud: MutableState<Boolean>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    master: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    askContinue: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "输入那个云端账户的账户密码。开得开就说明是你自己的。",
            color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp
        )
        Spacer(Modifier.height(10.dp))
        // Editing the password clears remoteErr, so an old failure message disappears as soon as
        // the user types.
        SecretField(remotePass.value, { remotePass.value = it; remoteErr.value = "" }, visible = showPass.value, onToggleVisible = { showPass.value = !showPass.value }, onDone = {
            busy.value = true
            remoteErr.value = ""
            AppState.ioScope.launch(Dispatchers.IO) {
                val chk = AccountMigrate.verifyRemoteMaster(remotePass.value)
                // Conflicts are only scanned when the remote account belongs to the same user
                val sc = if (chk.ok && chk.sameUser) AccountMigrate.scanConflicts() else null
                // State writes switch back to Main. busy is cleared on both the success and the
                // failure path.
                withContext(Dispatchers.Main) {
                    busy.value = false
                    // A failed check only shows its message. afterRemoteCheck runs only when ok is
                    // true, so there sc is null exactly when sameUser is false.
                    if (!chk.ok) remoteErr.value = chk.message
                    else afterRemoteCheck(
                        askRemotePass, err, askChangeCode, scan, askTakeCloud, busy, url, user, pass, master,
                        settled, done, doneToCloud, askContinue, chk, sc
                    )
                    flushUiState()
                }
            }
        })
        // The spacer and the red error line appear only while remoteErr is non-empty.
        if (remoteErr.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(remoteErr.value, color = AppC.danger, fontSize = 12.sp)
        }
    }
}
