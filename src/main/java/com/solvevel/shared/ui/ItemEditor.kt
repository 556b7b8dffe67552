/*
 * Renders the edit screen for a vault item: a platform when the item has no parent, otherwise an
 * account under one. Each field lives in remembered state seeded from the item, and the fields
 * composable writes straight into those states. While the editor is composed, a back guard
 * compares the states with the item and opens a discard dialog when they differ. Saving validates,
 * clears the guard, closes the editor, then updates the existing item or adds the draft as a new
 * one.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.state.AppState
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem

/**
 * Platforms edit only title and URL, and accounts edit title, username, password and note. All
 * five values are still written on save, so hidden fields keep the values they were seeded with.
 */
@Composable
private fun ColumnScope.ItemEditorFields(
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
            SecretField(password.value, { password.value = it }, "密码", showPass.value, { showPass.value = !showPass.value })
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Chip("🎲 生成密码", false) { showGen.value = true }
                // Reads the live password, so the bar follows typing and generated passwords
                // alike.
                StrengthBar(password.value)
            }
            FieldLabel("备注")
            PmField(note.value, { note.value = it }, "安全问题、恢复码…", singleLine = false)
        }
    }
}

/**
 * 编辑页：新建平台/账号（[isNew]，[item] 为草稿），或修改已有条目。
 * 平台要有标题，账号至少要填账号或密码；有未保存的改动时返回先问一句。
 */
@Composable
internal fun ItemEditor(item: VaultItem, isNew: Boolean) {
    // A null parent means a platform, and any parent id means an account belonging to that
    // platform.
    val isPlatform = item.parentId == null
    val title = remember { mutableStateOf(item.title) }
    val url = remember { mutableStateOf(item.url) }
    val username = remember { mutableStateOf(item.username) }
    val password = remember { mutableStateOf(item.password) }
    val showPass = remember { mutableStateOf(false) }
    val showGen = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf(item.note) }
    val err = remember { mutableStateOf("") }
    val confirmLeave = remember { mutableStateOf(false) }
    // Keyed on Unit, so the guard is installed once per entry into composition, not on every
    // recomposition.
    DisposableEffect(Unit) {
        // Returns true only when some field differs from the item's original value, and in that
        // case also opens the confirm dialog. Values are compared untrimmed, so a title changed
        // from "a" to "a " counts as dirty. The show and generator flags are ignored.
        Nav.backGuard = {
            val dirty = title.value != item.title || url.value != item.url || username.value != item.username ||
                password.value != item.password || note.value != item.note
            if (dirty) confirmLeave.value = true
            dirty
        }
        BackGuardDisposable()
    }
    // The new-platform case is checked first. tokenHost only changes the heading for a new
    // platform.
    val editorTitle = when {
        isNew && isPlatform -> if (item.tokenHost) "新建令牌平台" else "新建平台"
        isNew -> "新建账号"
        isPlatform -> "编辑平台"
        else -> "编辑账号"
    }
    fun save() {
        val t = title.value.trim()
        // Platforms need a title that is non-empty after trimming. Accounts need a non-blank
        // username or a non-empty password, so a password of one space passes while a username of
        // spaces does not. A valid save resets the error to empty.
        err.value = when {
            isPlatform && t.isEmpty() -> "请填写标题"
            !isPlatform && username.value.isBlank() && password.value.isEmpty() -> "账号和密码至少填一项"
            else -> ""
        }
        if (err.value.isNotEmpty()) return
        // Title, URL and username are trimmed, while password and note are stored exactly as
        // typed.
        val edit: (VaultItem) -> VaultItem = {
            it.copy(title = t, url = url.value.trim(), username = username.value.trim(),
                password = password.value, note = note.value)
        }
        // The guard is cleared before the editor closes, so the dirty check no longer applies once
        // the save has gone through.
        Nav.backGuard = null
        Nav.closeEditor()
        if (!isNew) {
            AppState.updateItem(item.id, edit)
            return
        }
        // The draft's tokenHost is copied onto the new entry after the edit is applied. The
        // returned item's id drives the navigation below.
        val created = AppState.addItem(item.parentId, ItemKind.ENTRY) { edit(it).copy(tokenHost = item.tokenHost) }
        // 新平台直接进它的详情；新账号回到详情并滚到它。
        if (isPlatform) Nav.openItem(created.id) else Nav.pendingFocusAccountId = created.id
    }
    GlassScaffold(topBar = { GlassTopBar { ItemEditorTopBar(editorTitle) } }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(contentTopSpace()))
            PmGroup(Modifier.fillMaxWidth()) {
                ItemEditorFields(isPlatform, title, url, username, password, showPass, showGen, note)
            }
            if (err.value.isNotEmpty()) {
                Text(err.value, Modifier.padding(start = 4.dp, top = 10.dp), color = AppC.danger, fontSize = 12.sp)
            }
            BigButton("保存", Modifier.fillMaxWidth().padding(top = 16.dp), primary = true) { save() }
            Spacer(Modifier.height(28.dp + glassNavBarSpace()))
        }
    }
    // Using a generated password also reveals it, so the user can see what was filled in.
    if (showGen.value) {
        GeneratorDialog(onUse = { password.value = it; showPass.value = true; showGen.value = false },
            onDismiss = { showGen.value = false })
    }
    if (confirmLeave.value) {
        // Confirm drops the guard and closes without saving anything. Dismiss only hides the
        // dialog and keeps the edits.
        PmDialog(
            title = "放弃修改？",
            onDismiss = { confirmLeave.value = false },
            confirmText = "放弃",
            destructive = true,
            onConfirm = { confirmLeave.value = false; Nav.backGuard = null; Nav.closeEditor() },
        ) {
            Text("改动还没保存，离开后不会留下。", color = AppC.textMuted, fontSize = 14.sp)
        }
    }
}
