/*
 * Renders the password unlock form as a composable object that a caller invokes inside a
 * ColumnScope. The password, error and visibility values live in caller-owned MutableState
 * objects. Typing writes the password and clears the error. Both the keyboard Done action and the
 * button pass the same two states to AuthRouter.masterLoginFormDoUnlock, which can write an error
 * back. The global AppState.busy flag decides whether the button can be pressed and which label it
 * shows.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.CardShape
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.state.AppState

// Trailing slot of the password field: switches between showing and hiding the password.
private class MasterLoginVisibilityToggle(private val showMaster: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Flipping the shared state recomposes the form, because PmField reads showMaster.value to
        // decide whether to mask the text.
        TextButton(onClick = { showMaster.value = !showMaster.value }) {
            // The label names the action the tap will take, so it reads "hide" while the password
            // is visible.
            Text(if (showMaster.value) "隐藏" else "显示")
        }
    }
}

/**
 * Unlock form. The password, error and visibility states belong to the caller, and this class only
 * reads and writes them.
 */
internal class AuthRouterMasterLoginForm(
    private val master: MutableState<String>,
    private val err: MutableState<String>,
    private val showMaster: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(pmCard: ColumnScope) {
        // A scrolling Column keeps the field, the error and the button reachable when they are
        // taller than the space available.
        Column(modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            FieldLabel("账户密码")
            // Clearing err on every keystroke removes a stale error as soon as the user edits the
            // password. The trailing slot builds a fresh toggle on each composition and invokes it
            // at once.
            PmField(master.value, { master.value = it; err.value = "" }, "输入账户密码解锁", FieldKind.SECRET, showMaster.value, onDone = { AuthRouter.masterLoginFormDoUnlock(master, err) }) { MasterLoginVisibilityToggle(showMaster)() }
            // An empty string means no error, so the error line takes no space until unlocking
            // sets a message.
            if (err.value.isNotEmpty()) Text(err.value, color = AppC.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(14.dp))
            // The button is enabled only when the password is non-empty and AppState.busy is
            // false. For example, "abc" while busy gives a disabled button labelled 解锁中….
            Button(onClick = { AuthRouter.masterLoginFormDoUnlock(master, err) }, modifier = Modifier.fillMaxWidth().height(46.dp), enabled = master.value.isNotEmpty() && !AppState.busy, shape = CardShape, colors = ButtonDefaults.buttonColors(containerColor = AppC.accentFill, contentColor = readableOn(AppC.accentFill))) { Text(if (AppState.busy) "解锁中…" else "解锁") }
        }
    }
}
