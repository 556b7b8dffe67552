/*
 * Lists the vault's top-level token hosts with live codes, and runs the flows that add or edit a
 * token. AddTokenFlow opens a choice sheet each time its counter rises. From there the user opens
 * TokenEditorDialog blank, or picks an image. The image's QR code is decoded off the main thread,
 * and the result is written into the shared prefill, editor and imgError states that the flow
 * reads when it recomposes. TokenEditorDialog seeds its field states once, then saves through
 * AppState and calls onDone.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.crypto.OtpAuth
import com.solvevel.shared.crypto.TotpAlgorithm
import com.solvevel.shared.crypto.TotpConfig
import com.solvevel.shared.crypto.base32Decode
import com.solvevel.shared.crypto.normalizeBase32
import com.solvevel.shared.crypto.parseOtpAuthUri
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.QuickAction
import com.solvevel.shared.design.QuickActionsSheet
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.state.AppState
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decoding runs on Dispatchers.Default so image work stays off the UI thread; null means no QR
 * text was found.
 */
private suspend fun decodeQrFromBytes(bytes: ByteArray): String? =
    withContext(Dispatchers.Default) { decodeQrFromImage(bytes) }

// Decodes a QR code from the picked image and opens the editor prefilled with the parsed otpauth URI.
private suspend fun loadPrefillFromImage(
    bytes: ByteArray,
    prefill: MutableState<OtpAuth?>,
    editor: MutableState<Boolean>,
    imgError: MutableState<Boolean>,
) {
    val text = decodeQrFromBytes(bytes)
    // Null text and text that is not a parseable otpauth URI both end in the error dialog rather
    // than the editor.
    val parsed = text?.let { parseOtpAuthUri(it) }
    // Prefill is set before the editor flag, so the dialog finds the parsed data on its first
    // composition.
    if (parsed != null) {
        prefill.value = parsed
        editor.value = true
    } else imgError.value = true
}

/** 动态令牌：搜索条 + 令牌平台列表，每个令牌显示实时动态码与倒计时。 */
@Composable
internal fun TokenListPage() {
    val listState = rememberLazyListState()
    ScrollTopEffect(1, listState)
    val vault = AppState.vault
    // Hosts are recomputed only when the vault reference changes, not on every recomposition.
    val hosts = remember(vault) { topLevelOf(vault, tokenDomain = true) }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            listState,
            contentPadding = PaddingValues(top = contentTopSpace(), bottom = listBottomSpace()),
        ) {
            item(key = "search") {
                SearchEntryBar("搜索动态令牌", true, Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 14.dp))
            }
            if (hosts.isEmpty()) item(key = "empty") { EmptyHint("点击 + 新建第一个令牌平台") }
            // Keying rows by id keeps each group's row state attached to the right host when the
            // list reorders.
            items(hosts, key = { it.id }) { h ->
                // 平台自身带令牌时排在它的子令牌前面。
                val tokens = listOfNotNull(h.takeIf { it.isToken() }) +
                    vault.live().filter { it.parentId == h.id && it.isToken() }.sortedBy { it.sortKey }
                PmGroup(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    Row(Modifier.fillMaxWidth().clickableNoRipple { Nav.openItem(h.id) }
                        .padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(h.title.ifBlank { "（未命名）" }, Modifier.weight(1f), color = AppC.textPrimary,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Icon(AppIcons.keyboardArrowRight, null, Modifier.size(20.dp), tint = AppC.textFaint2)
                    }
                    tokens.forEach { t ->
                        ThinDivider(Modifier.padding(horizontal = 14.dp))
                        // The host's own token is matched by reference and gets no subtitle, since
                        // the header row already shows its title; child tokens show their title,
                        // falling back to the username.
                        if (t !== h) Text(t.title.ifBlank { t.username }, Modifier.padding(start = 14.dp, top = 8.dp),
                            color = AppC.textFaint, fontSize = 12.sp)
                        TotpCodeRow(t.totp!!)
                    }
                }
            }
        }
        // The scrollbar uses the same top padding as the list content, so its track starts where
        // the first item starts.
        LazyScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            .padding(top = contentTopSpace(), end = 2.dp, bottom = glassBottomSpace()))
        ShellFab("新建令牌平台", Modifier.align(Alignment.BottomEnd)) { Nav.openNewToken() }
    }
}

/**
 * 详情页「+」的添加令牌流程：先选手动输入（可粘贴 otpauth 链接）或从图片识别二维码，
 * 再打开令牌编辑框；识别成功时编辑框按链接预填。
 */
@Composable
internal fun AddTokenFlow(parentId: String, addTokenSeq: MutableIntState) {
    val choose = remember { mutableStateOf(false) }
    val editor = remember { mutableStateOf(false) }
    val prefill = remember { mutableStateOf<OtpAuth?>(null) }
    val imgError = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The decode coroutine runs in the composition's scope, so it is cancelled if this flow leaves
    // the composition.
    val pickImage = rememberImagePicker { bytes -> scope.launch { loadPrefillFromImage(bytes, prefill, editor, imgError) } }
    // The effect is keyed on the counter, so each increment reopens the sheet even after a
    // dismissal; the initial value 0 opens nothing. For example, 0 leaves the sheet closed, a bump
    // to 1 shows it, and a later bump to 2 shows it again.
    LaunchedEffect(addTokenSeq.intValue) { if (addTokenSeq.intValue > 0) choose.value = true }
    if (choose.value) {
        QuickActionsSheet(
            listOf(
                QuickAction("手动输入或粘贴链接") { prefill.value = null; editor.value = true },
                QuickAction("从图片识别二维码") { pickImage() },
            ),
            onDismiss = { choose.value = false },
        )
    }
    // A null existing item means a new token. Closing clears prefill, so the next manual entry
    // starts blank.
    if (editor.value) TokenEditorDialog(parentId, null, prefill.value) { editor.value = false; prefill.value = null }
    if (imgError.value) {
        // Both closing paths only clear the flag, and nothing else changes.
        PmDialog("没有识别到令牌", onDismiss = { imgError.value = false }, dismissText = "", onConfirm = { imgError.value = false }) {
            Text("图片里没有找到 otpauth 二维码。", color = AppC.textMuted, fontSize = 14.sp)
        }
    }
}

/**
 * 令牌编辑框：新建（[existing] 为空，挂到 [parentId] 下，可带 [prefill]）或修改已有令牌。
 * 密钥可以是 Base32，也可以是 otpauth:// 链接（按链接参数保存）。
 */
@Composable
internal fun TokenEditorDialog(parentId: String, existing: VaultItem?, prefill: OtpAuth?, onDone: () -> Unit) {
    // An existing item's config takes precedence over prefill data.
    val cfg0 = existing?.totp ?: prefill?.config
    // These states are remembered without keys. The fields take their starting values once and are
    // not reseeded if existing or prefill change while the dialog is open.
    val title = remember { mutableStateOf(existing?.title ?: prefill?.issuer.orEmpty()) }
    val account = remember { mutableStateOf(existing?.username ?: prefill?.account.orEmpty()) }
    val secret = remember { mutableStateOf(cfg0?.secret.orEmpty()) }
    val algorithm = remember { mutableStateOf(cfg0?.algorithm ?: TotpAlgorithm.SHA1) }
    val digits = remember { mutableStateOf(cfg0?.digits ?: 6) }
    val period = remember { mutableStateOf(cfg0?.period ?: 30) }
    val err = remember { mutableStateOf("") }
    // The bundle shares the same MutableState objects that onConfirm reads, so edits made through
    // fields() are what get saved.
    val fields = remember { TokenEditorFields(title, account, secret, algorithm, digits, period, err) }
    PmDialog(
        title = if (existing == null) "添加令牌" else "编辑令牌",
        onDismiss = onDone,
        confirmText = "保存",
        onConfirm = {
            val link = parseOtpAuthUri(secret.value)
            val cfg = link?.config ?: normalizeBase32(secret.value)?.takeIf { base32Decode(it) != null }
                ?.let { TotpConfig(it, algorithm.value, digits.value, period.value) }
            if (cfg == null) {
                // This is reached when the secret is neither a parseable otpauth link nor Base32
                // that normalizes and decodes. The dialog stays open. When a link does parse, its
                // config replaces the algorithm, digits and period chosen in the fields.
                err.value = "密钥不对：需要 Base32 密钥或 otpauth:// 链接"
            } else {
                // Title and account are trimmed and may be empty; an empty title shows the unnamed
                // placeholder in the list.
                val name = title.value.trim()
                val user = account.value.trim()
                if (existing == null) {
                    // A new token becomes an ENTRY under parentId, filled in by the copy lambda.
                    AppState.addItem(parentId, ItemKind.ENTRY) { it.copy(title = name, username = user, totp = cfg) }
                } else {
                    AppState.updateItem(existing.id) { it.copy(title = name, username = user, totp = cfg) }
                }
                // onDone runs only after a successful save, which closes the dialog.
                onDone()
            }
        },
    ) { Column { fields() } }
}
