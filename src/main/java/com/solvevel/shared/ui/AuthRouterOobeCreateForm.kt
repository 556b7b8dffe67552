/*
 * Renders the first-run form for creating an account: an account name, a password with strength
 * feedback, and a confirmation. The caller computes the strength flags and local, and the form
 * only displays them and forwards ok and local. The text and visibility values are caller-owned
 * MutableStates that the fields write directly. Submission happens only through the confirm
 * field's Done action, which calls AuthRouter.oobeCreateSubmit.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC

/**
 * The flags are fixed per instance, so the checklist reflects the password only if the caller
 * rebuilds the form with new values.
 */
internal class AuthRouterOobeCreateForm(
    private val longEnough: Boolean,
    private val mixedEnough: Boolean,
    private val strongEnough: Boolean,
    private val ok: Boolean,
    private val local: Boolean,
    private val account: MutableState<String>,
    private val master: MutableState<String>,
    private val showMaster: MutableState<Boolean>,
    private val confirm: MutableState<String>,
    private val showConfirm: MutableState<Boolean>,
    private val err: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(pmCard: ColumnScope) {
        Column(modifier = Modifier.padding(start = 14.dp, top = 2.dp, end = 14.dp, bottom = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            FieldLabel("账户名")
            PmField(account.value, { account.value = it }, "如 工作、个人")

            FieldLabel("账户密码")
            // Unlike the unlock form's slot class, SecretField receives the visibility toggle as a
            // callback.
            SecretField(master.value, { master.value = it }, visible = showMaster.value, onToggleVisible = { showMaster.value = !showMaster.value })
            StrengthBar(master.value)
            // The checklist is hidden while the password is empty.
            if (master.value.isNotEmpty()) {
                AuthRouter.Requirement("至少 8 位", longEnough)
                AuthRouter.Requirement("大小写、数字、符号混用 3 类", mixedEnough)
                AuthRouter.Requirement("强度达到「良好」", strongEnough)
            }

            FieldLabel("确认账户密码")
            // remember keyed on ok and local rebuilds the Done callback only when one of those
            // changes. The callback reads the MutableStates when it runs, so it still submits the
            // current account and password.
            SecretField(confirm.value, { confirm.value = it }, visible = showConfirm.value, onToggleVisible = { showConfirm.value = !showConfirm.value }, onDone = remember(ok, local) { { AuthRouter.oobeCreateSubmit(ok, local, account, master, err) } })
            // The comparison is exact and case-sensitive, so "Abc1" against "abc1" shows the
            // mismatch text in the danger color.
            if (confirm.value.isNotEmpty()) Text(if (master.value == confirm.value) "两次一致" else "两次不一致", color = if (master.value == confirm.value) AppC.success else AppC.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
