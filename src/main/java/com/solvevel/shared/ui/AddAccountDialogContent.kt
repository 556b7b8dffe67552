/*
 * Draws the add-account wizard as one scrollable card, and the string in step alone decides which
 * page it shows. Every piece of state is passed in as a MutableState, so values typed on one page
 * survive moving back and forth between pages and are later read by davReady, doCreate and
 * doLogin. Creating goes mode → kind → (createDav →) createInfo, and logging in goes mode →
 * loginDav → loginInfo. One shared footer works out the back target and the primary action from
 * the same step value, and busy swaps the primary button for a spinner.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.TrackModalLayer
import com.solvevel.shared.design.haptic
import com.solvevel.shared.sync.ACCOUNT_CODE_LEN
import com.solvevel.shared.sync.WebdavJoin

/**
 * 添加账户向导的对话框内容。step 依次在 mode / kind / createDav / createInfo /
 * loginDav / loginInfo / added 之间切换；"added" 页说明当前仍在使用原账户。
 */
@Composable
internal fun AddAccountDialogContent(
    onDismiss: () -> Unit,
    step: MutableState<String>,
    dav: MutableState<Boolean>,
    err: MutableState<String>,
    davUrl: MutableState<String>,
    davUser: MutableState<String>,
    davPass: MutableState<String>,
    showDavPass: MutableState<Boolean>,
    allowInsecure: MutableState<Boolean>,
    name: MutableState<String>,
    master: MutableState<String>,
    showMaster: MutableState<Boolean>,
    confirm: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
) {
    TrackModalLayer(onDismiss)
    // Width is 86% of the available space, capped at 440dp: on a 400dp screen the card is 344dp
    // wide, and on a 600dp screen it is 440dp instead of 516dp. Padding comes before
    // verticalScroll, so the inner padding stays fixed while the content scrolls.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.86f)
            .widthIn(max = 440.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(AppC.card)
            .padding(horizontal = 18.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The create and login steps each share one heading. "mode", "added" and any unknown step
        // all fall to the generic heading.
        val stepTitle = when (step.value) {
            "kind" -> "创建新账户"
            "createInfo" -> "创建新账户"
            "createDav" -> "创建新账户"
            "loginInfo" -> "登录已有账户"
            "loginDav" -> "登录已有账户"
            else -> "添加账户"
        }
        Text(stepTitle, color = AppC.titleDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))

        // Any step string not listed here lands in the else branch, so it renders the "added"
        // notice.
        when (step.value) {
            "mode" -> {
                AuthRouter.AddModeOption("创建新账户", { Icon(Icons.Default.Add, null) }) {
                    step.value = "kind"
                }
                Spacer(Modifier.height(8.dp))
                // Logging in skips the kind choice and always goes to the WebDAV page first.
                AuthRouter.AddModeOption("登录已有账户", { Icon(Icons.Default.Person, null) }) {
                    step.value = "loginDav"
                }
            }
            "kind" -> {
                AuthRouter.AddModeOption("创建在线账户", { Icon(Icons.Default.Share, null) }) {
                    // dav chosen here later decides the createInfo caption, where Back goes from
                    // createInfo, and what doCreate receives. err is cleared so a message from an
                    // earlier attempt does not carry over to the new page.
                    dav.value = true; err.value = ""
                    step.value = "createDav"
                }
                Spacer(Modifier.height(8.dp))
                AuthRouter.AddModeOption("创建本地账户", { Icon(Icons.Default.Home, null) }) {
                    dav.value = false; err.value = ""
                    step.value = "createInfo"
                }
            }
            "createInfo" -> { AuthRouter.StepCaption(if (dav.value) "创建在线账户 · 第 2 步：账户信息" else "创建本地账户 · 账户信息")
                FieldLabel("账户名")
                // Every field edit on these pages also clears err, so an error disappears as soon
                // as the user changes something.
                PmField(name.value, { name.value = it; err.value = "" }, "如 工作、个人", next = true)
                FieldLabel("账户密码")
                SecretField(master.value, { master.value = it; err.value = "" }, visible = showMaster.value, onToggleVisible = { showMaster.value = !showMaster.value }, next = true)
                FieldLabel("确认账户密码")
                // Pressing Done on the confirm field runs the same doCreate call, with the same
                // arguments, as the footer's create button.
                SecretField(confirm.value, { confirm.value = it; err.value = "" }, visible = showConfirm.value, onToggleVisible = { showConfirm.value = !showConfirm.value }, onDone = { doCreate(busy, name, master, confirm, err, dav, davUrl, davUser, davPass, allowInsecure, step) })
                // The match hint appears only once confirm has text. For example, master "abc"
                // with confirm "ab" shows the mismatch text in the danger colour.
                if (confirm.value.isNotEmpty()) {
                    val m = master.value == confirm.value
                    Text(if (m) "两次一致" else "两次不一致", Modifier.padding(top = 4.dp), color = if (m) AppC.success else AppC.danger, fontSize = 12.sp)
                }
            }
            "createDav" -> { AuthRouter.StepCaption("创建在线账户 · 第 1 步：网盘信息")
                AuthRouter.DavFields(davUrl.value, { davUrl.value = it; err.value = "" }, davUser.value, { davUser.value = it; err.value = "" },
                    davPass.value, { davPass.value = it; err.value = "" }, showDavPass.value, { showDavPass.value = !showDavPass.value },
                    allowInsecure.value, { allowInsecure.value = it })
            }
            "loginInfo" -> { AuthRouter.StepCaption("登录已有账户 · 第 2 步：账户信息")
                FieldLabel("账户代码")
                // Input is cut down to at most 8 digits. Pasting "12-34 5678 9" keeps only the
                // digits and truncates them, storing "12345678".
                PmField(code.value, { code.value = it.filter(Char::isDigit).take(ACCOUNT_CODE_LEN); err.value = "" }, "8 位数字", next = true)
                FieldLabel("账户密码")
                // This password field has no onDone, so on the login page only the footer button
                // submits.
                SecretField(master.value, { master.value = it; err.value = "" }, visible = showMaster.value, onToggleVisible = { showMaster.value = !showMaster.value }, next = true)
            }
            "loginDav" -> { AuthRouter.StepCaption("登录已有账户 · 第 1 步：网盘信息")
                // The same DavFields inputs are used as on createDav, so URL, user and password
                // typed in one flow are already filled in if the user switches to the other.
                AuthRouter.DavFields(davUrl.value, { davUrl.value = it; err.value = "" }, davUser.value, { davUser.value = it; err.value = "" },
                    davPass.value, { davPass.value = it; err.value = "" }, showDavPass.value, { showDavPass.value = !showDavPass.value },
                    allowInsecure.value, { allowInsecure.value = it })
            }
            else -> { // added
                Text("已添加", color = AppC.titleDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text("现在仍在使用当前账户。锁定软件后切换到这个账户，会引导你完成保存账户密钥、设置 PIN、开启生物解锁；那三步走完才算初始化完成。", color = AppC.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
        // err is shown below whichever page is active, so both field validation and the async
        // actions can surface a message here.
        if (err.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(err.value, color = AppC.danger, fontSize = 12.sp) }
        Spacer(Modifier.height(14.dp))

        // 返回按钮要回到的上一步；null 表示没有上一步，按钮直接关闭对话框
        val nextStepName = when (step.value) {
            "kind" -> "mode"
            "createInfo" -> if (dav.value) "createDav" else "kind"
            "createDav" -> "kind"
            "loginInfo" -> "loginDav"
            "loginDav" -> "mode"
            else -> null
        }
        // These flags choose which primary button the footer shows. "mode" and "kind" match none
        // of them, so those pages have no primary button and move forward only by tapping an
        // option.
        val isCreateDav = step.value == "createDav"
        val isLoginDav = step.value == "loginDav"
        val isInfo = step.value == "createInfo" || step.value == "loginInfo"
        // 只有登录进行中才能取消
        val busyOnLogin = busy.value && step.value == "loginInfo"
        // The cancel label takes priority over the back and close labels while a login runs.
        val backLabel = when {
            busyOnLogin -> "取消登录"
            nextStepName == null -> "取消"
            else -> "返回"
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The "added" page hides the back button, leaving the primary button as the only way
            // out.
            if (step.value != "added") {
                // While busy, a tap only does something on loginInfo: it calls
                // WebdavJoin.cancelJoin and shows a status message. On createInfo a tap is
                // ignored. When idle, a tap closes the dialog if there is no earlier step, or
                // otherwise steps back and clears err. For example, createInfo goes back to
                // createDav when dav is true and to kind when it is false.
                TextButton({ haptic(HapticKind.TAP); if (busy.value) { if (busyOnLogin) { WebdavJoin.cancelJoin(); err.value = "正在取消…" } } else if (nextStepName == null) onDismiss() else { step.value = nextStepName; err.value = "" } }) { Text(backLabel, color = if (busyOnLogin) AppC.textMuted else AppC.accent) }
            }
            Spacer(Modifier.weight(1f))
            // Showing the spinner in place of the primary button keeps a second create or login
            // from starting while busy is set.
            if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), color = AppC.accent, strokeWidth = 2.dp)
            else if (isCreateDav || isLoginDav) {
                AuthRouter.AddDialogPrimary("下一步") {
                    // The step only advances when davReady returns true. davReady receives err and
                    // allowInsecure along with the three fields.
                    if (davReady(davUrl, davUser, davPass, err, allowInsecure)) { err.value = ""; step.value = if (step.value == "createDav") "createInfo" else "loginInfo" }
                }
            } else if (isInfo) {
                AuthRouter.AddDialogPrimary(if (step.value == "createInfo") "创建" else "登录") {
                    // Both actions receive busy, err and step, the same states that drive the
                    // spinner, the error line and the page shown here.
                    if (step.value == "createInfo") doCreate(busy, name, master, confirm, err, dav, davUrl, davUser, davPass, allowInsecure, step) else doLogin(busy, code, master, davUrl, davUser, davPass, err, allowInsecure, step)
                }
            } else if (step.value == "added") {
                AuthRouter.AddDialogPrimary("知道了", onClick = onDismiss)
            }
        }
    }
}
