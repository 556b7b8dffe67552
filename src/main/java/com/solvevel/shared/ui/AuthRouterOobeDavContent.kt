/*
 * Renders the WebDAV sign-in panel inside the caller's column, with every field bound to
 * MutableState values that the caller owns. Each edit of the address or account is written to
 * SettingsStore at once. The password stays only in pass. Every edit clears err. Confirming the
 * password field hands all the shared states to probe, together with ready, loginMode and onNext.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.state.SettingsStore

/**
 * WebDAV 面板：服务器地址、账号和网盘密码；在密码框上确认时走 [probe]。
 * 地址是明文 http:// 时提示风险，并提供“允许明文连接”开关。
 */
@Composable
internal fun ColumnScope.AuthRouterOobeDavContent(
    ready: Boolean,
    loginMode: Boolean,
    onNext: (List<Pair<String, String>>) -> Unit,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    showPass: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
) {
    Column(
        Modifier.padding(start = 14.dp, top = 2.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FieldLabel("服务器地址")
        PmField(
            url.value,
            {
                url.value = it
                // Clearing err on any edit hides a stale failure message as soon as the user
                // starts correcting input.
                err.value = ""
                // The address is persisted on every keystroke, unlike the password, so the store
                // holds whatever was typed last.
                SettingsStore.update { s -> s.webdavUrl = it }
            },
            "例如 https://dav.jianguoyun.com/dav/",
            FieldKind.RAW,
            singleLine = true,
        )
        FieldLabel("账号")
        PmField(
            user.value,
            {
                user.value = it
                err.value = ""
                SettingsStore.update { s -> s.webdavUser = it }
            },
            "",
            FieldKind.RAW,
            singleLine = true,
        )
        FieldLabel("网盘密码")
        SecretField(
            value = pass.value,
            onValueChange = { pass.value = it; err.value = "" },
            visible = showPass.value,
            onToggleVisible = { showPass.value = !showPass.value },
            onDone = { probe(ready, busy, url, user, pass, err, loginMode, onNext) },
        )
        if (url.value.trim().startsWith("http://", ignoreCase = true)) {
            Spacer(Modifier.height(8.dp))
            Text(
                "明文 http:// 会把密码一起发出去",
                fontSize = 12.sp,
                color = AppC.danger,
            )
            // The flag is read from SettingsStore rather than a local state, and the toggle writes
            // it back through update.
            val allow = SettingsStore.current.allowInsecureWebdav
            ToggleRow("允许明文连接", allow, onToggle = { SettingsStore.update { s -> s.allowInsecureWebdav = it } })
        }
    }
}
