package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each field writes straight back into its MutableState, so the caller reads the edited values
 * from the states it passed. isPlatform shows only title and URL; otherwise the account fields are
 * shown.
 */
@Composable
private fun ColumnScope.ItemEditorColumnContent(
    isPlatform: Boolean,
    title: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    showPass: MutableState<Boolean>,
    showGen: MutableState<Boolean>,
    note: MutableState<String>,
) {
    Column(Modifier.padding(16.dp)) {
        if (isPlatform) {
            FieldLabel("标题")
            PmField(title.value, { title.value = it }, "如 邮箱 / GitHub")
            FieldLabel("网址")
            PmField(url.value, { url.value = it }, "https://…", kind = FieldKind.RAW)
        } else {
            // 顺序：标题 → 账号 → 密码 → 生成按钮 + 强度 → 备注
            FieldLabel("标题")
            PmField(title.value, { title.value = it }, "如大号、小号等")
            FieldLabel("账号 / 用户名")
            PmField(username.value, { username.value = it }, "邮箱或用户名", kind = FieldKind.RAW)
            FieldLabel("密码")
            // The field receives only the current showPass flag; its toggle callback flips that
            // flag.
            SecretField(password.value, { password.value = it }, "密码", showPass.value, { showPass.value = !showPass.value })
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The chip only sets showGen to true; nothing in this function sets it back.
                Chip("🎲 生成密码", false) { showGen.value = true }
                // Reads password.value, so the bar updates as the password changes.
                StrengthBar(password.value)
            }
            FieldLabel("备注")
            PmField(note.value, { note.value = it }, "安全问题、恢复码…", singleLine = false)
        }
    }
}
