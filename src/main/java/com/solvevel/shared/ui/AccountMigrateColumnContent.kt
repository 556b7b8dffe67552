package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.state.SettingsStore

/**
 * Holds no state of its own: every field is a MutableState owned by the caller. The same instances
 * are both shown here and handed to onSubmit, so changes made by either side show up on the other.
 */
internal class AccountMigrateColumnContent(
    private val masterState: MutableState<String>,
    private val errState: MutableState<String>,
    private val showMasterState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val urlState: MutableState<String>,
    private val userState: MutableState<String>,
    private val passState: MutableState<String>,
    private val settledState: MutableState<Boolean>,
    private val doneState: MutableState<Boolean>,
    private val doneToCloudState: MutableState<Boolean>,
    private val askOursState: MutableState<Boolean>,
    private val showPassState: MutableState<Boolean>,
    // 提交迁移：参数依次为 busy、err、master、url、user、pass、settled、done、doneToCloud、askOurs
    private val onSubmit: (
        MutableState<Boolean>,
        MutableState<String>,
        MutableState<String>,
        MutableState<String>,
        MutableState<String>,
        MutableState<String>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<Boolean>
    ) -> Unit
) {

    /**
     * The argument order must match the parameter order described on onSubmit, because all ten
     * parameters share only two types and a swap would still compile. The two visibility flags,
     * showMasterState and showPassState, are not passed on, since they only affect display.
     */
    private fun submit() = onSubmit(
        busyState,
        errState,
        masterState,
        urlState,
        userState,
        passState,
        settledState,
        doneState,
        doneToCloudState,
        askOursState
    )

    /**
     * Declared as an extension on ColumnScope, so a caller must invoke it with this instance and a
     * ColumnScope both in scope, for example inside a Column block wrapped in with(instance).
     */
    @Composable
    fun ColumnScope.Content() {
        // The by delegation reads the value during composition, which subscribes this composable
        // to changes. Assigning to the local writes into the shared state.
        var master by masterState
        // This is the only error value in the form, and every field's onValueChange resets it to
        // an empty string, so an error clears as soon as the user edits any field.
        var errMaster by errState
        var showMaster by showMasterState
        var url by urlState
        var user by userState
        var pass by passState
        var showPass by showPassState
                Column(Modifier.padding(16.dp)) {
                    FieldLabel("账户密码")
                    // The Done action calls submit directly, with no check for empty fields here,
                    // so any validation is up to onSubmit.
                    SecretField(
                        value = master,
                        onValueChange = {
                            master = it
                            errMaster = ""
                        },
                        visible = showMaster,
                        onToggleVisible = { showMaster = !showMaster },
                        onDone = { submit() },
                    )
                    FieldLabel("服务器地址")
                    PmField(
                        value = url,
                        onValueChange = {
                            url = it
                            errMaster = ""
                        },
                        placeholder = "例如 https://dav.jianguoyun.com/dav/",
                        kind = FieldKind.RAW,
                        singleLine = true,
                    )
                    FieldLabel("账号")
                    PmField(
                        value = user,
                        onValueChange = {
                            user = it
                            errMaster = ""
                        },
                        kind = FieldKind.RAW,
                        singleLine = true,
                    )
                    FieldLabel("网盘密码")
                    // Shares the errMaster reset and the submit action with the account-password
                    // field but has its own visibility flag.
                    SecretField(
                        value = pass,
                        onValueChange = {
                            pass = it
                            errMaster = ""
                        },
                        visible = showPass,
                        onToggleVisible = { showPass = !showPass },
                        onDone = { submit() },
                    )
                    // 明文 http:// 地址：提示风险，并提供放行开关
                    if (url.trim().startsWith("http://", ignoreCase = true)) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "明文 http:// 会把密码一起发出去",
                            fontSize = 12.sp,
                            color = AppC.danger,
                        )
                        // The switch reads and writes SettingsStore rather than any state held by
                        // this class, so its value is not part of what onSubmit receives.
                        ToggleRow(
                            label = "允许明文连接",
                            checked = SettingsStore.current.allowInsecureWebdav,
                            onToggle = { SettingsStore.update { s ->
                                s.allowInsecureWebdav = it
                            } },
                        )
                    }

                }
    }
}
