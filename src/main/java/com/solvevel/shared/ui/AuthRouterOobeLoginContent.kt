/*
 * Draws the login form of the out-of-box flow: an account code field and a password field, both
 * writing into MutableState holders owned by the caller. Every edit clears err, so an error that
 * is showing disappears as soon as the user types. showMaster decides whether the password is
 * shown in plain text.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvevel.shared.sync.ACCOUNT_CODE_LEN

internal class AuthRouterOobeLoginContent(
    private val code: MutableState<String>,
    private val err: MutableState<String>,
    private val master: MutableState<String>,
    private val showMaster: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(
                start = 14.dp,
                top = 2.dp,
                end = 14.dp,
                bottom = 14.dp,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel("账户代码")
            PmField(
                value = code.value,
                onValueChange = { v ->
                    code.value = v.filter { it.isDigit() }.take(ACCOUNT_CODE_LEN)
                    err.value = ""
                },
                next = true,
            )
            FieldLabel("账户密码")
            SecretField(
                value = master.value,
                onValueChange = { v ->
                    master.value = v
                    err.value = ""
                },
                visible = showMaster.value,
                onToggleVisible = { showMaster.value = !showMaster.value },
            )
        }
    }
}
