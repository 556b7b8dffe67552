/*
 * Builds the sign-in screens: first-run setup, the lock screen, the recovery dialogs, and the
 * flows for adding and switching accounts. Each screen keeps its form state in remembered
 * MutableState holders. It passes those holders to content composables and to top-level submit
 * functions, which write results straight back into them. Each submit first returns early if its
 * input is invalid or a busy flag is set. It then sets the busy flag and clears the error, starts
 * an AppState async call or a WebdavJoin call on AppState.ioScope, writes any error text into its
 * err holder, and calls flushUiState. A pending account key takes over the setup page until it is
 * confirmed.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solvevel.shared.crypto.PinUnlock
import com.solvevel.shared.crypto.Strength
import com.solvevel.shared.crypto.passwordPolicyError
import com.solvevel.shared.crypto.passwordStrength
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.CardShape
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.OobeStepHeader
import com.solvevel.shared.design.PmCard
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.design.TrackModalLayer
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.haptic
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.sync.ACCOUNT_CODE_LEN
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.WebdavJoin
import com.solvevel.shared.util.AppInfo
import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.util.describeUnlockFailure
import com.solvevel.shared.util.flushUiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 生物识别：弹窗打开后的稳定等待时长。 */
private const val BIO_ACTIVE_SETTLE_MS = 500L
/** 生物识别：迟迟没有回调时的兜底时长。 */
private const val BIO_AUTO_FALLBACK_MS = 8_000
/** 生物识别：最长等待时长。 */
private const val BIO_WAIT_MAX_MS = 130_000
/** 生物识别：认定弹窗已就绪的时长。 */
private const val BIO_WINDOW_READY_MS = 4_000

// -- 降级后的处理弹窗：输入账户密码（至少 8 位）保留，或直接注销 --

@Composable
fun DemotedDialog(
    onKeep: (pwd: String) -> Unit,
    onDelete: () -> Unit,
    error: String = ""
) {
    // Both values live only in this dialog, so the typed password is gone once it leaves
    // composition. Keep is enabled at 8 or more characters, and neither button is enabled while
    // AppState.busy is true.
    var pwd by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    TrackModalLayer { }
    AlertDialog(
        // 点外部不关闭，只能经按钮收尾。
        onDismissRequest = { },
        confirmButton = {
            Button(
                onClick = { haptic(HapticKind.TAP); onKeep(pwd) },
                enabled = pwd.length >= 8 && !AppState.busy,
                shape = CardShape, colors = ButtonDefaults.buttonColors(containerColor = AppC.accentFill, contentColor = readableOn(AppC.accentFill), disabledContainerColor = AppC.divider)
            ) { Text("继续升级", fontWeight = FontWeight.Medium) }
        },
        dismissButton = { TextButton(onClick = { haptic(HapticKind.TAP); onDelete() }, enabled = !AppState.busy) { Text("仍要注销", color = AppC.textSecondary) } },
        title = { Text("输入账户密码", color = AppC.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // The error text comes from the caller; an empty string hides it and its spacer.
                FieldLabel("账户密码")
                SecretField(value = pwd, onValueChange = { pwd = it }, visible = showPwd, onToggleVisible = { showPwd = !showPwd })
                if (error.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(error, color = AppC.danger, fontSize = 12.sp) }
            }
        },
        shape = RoundedCornerShape(8.dp), containerColor = AppC.card
    )
}

// ─── 认证路由：首次引导、锁屏、账户设置与添加/切换账户 ─────────────────────────────

/** 账户密码里用到的字符类别数（小写、大写、数字、符号）。 */
private fun charClassCount(pw: String): Int = listOf(
    pw.any { it.isLowerCase() },
    pw.any { it.isUpperCase() },
    pw.any { it.isDigit() },
    pw.any { !it.isLetterOrDigit() },
).count { it }

/**
 * Groups the composables and submit helpers for the signed-out and account-management screens.
 * Step indices, modes and form fields are remembered per screen, so leaving a screen resets them.
 */
object AuthRouter {

    // ── 首次引导（OOBE）：0 欢迎 → 1 网盘 → 2 创建 / 登录 → 3 账户密钥 → PIN → 生物识别 ──

    @Composable
    fun SetupPage() {
        // Step 0 is the welcome page, and SetupPageStep chooses what each later index shows.
        // loginMode and localMode are read only when the page first composes, so later changes to
        // AppState.oobeLoginFlow do not reset them.
        val step = remember { mutableStateOf(0) }
        val loginMode = remember { mutableStateOf(AppState.oobeLoginFlow) }
        val localMode = remember { mutableStateOf(false) }
        val accounts = remember { mutableStateOf(listOf<Pair<String, String>>()) }
        // Registration leaves the new account key pending; it is shown as step 3 until confirmed.
        val code = AppState.pendingRecoveryCode
        // Back moves one step down only past the welcome page and only while no account key is
        // pending, so the key screen cannot be left with back.
        SystemBackHandler(step.value > 0 && code.isEmpty()) { step.value = step.value - 1 }
        Column(Modifier.fillMaxSize()) {
            // The header is hidden on the welcome page. While a key is pending it shows 3 filled,
            // whatever the step; otherwise it shows the step index, so step 2 shows 2 filled.
            if (code.isNotEmpty() || step.value > 0) {
                OobeStepHeader(
                    filled = if (code.isNotEmpty()) 3 else step.value,
                    onBack = if (code.isEmpty()) ({ step.value = step.value - 1 }) else null,
                    steps = AppState.oobeTotalSteps,
                )
            }
            // A pending key replaces the whole step frame until confirmRecoveryCode clears
            // pendingRecoveryCode.
            if (code.isNotEmpty()) {
                RecoveryCodePanel(
                    title = "保存账户密钥",
                    body = "账户密钥是忘记账户密码时找回账户的唯一凭据，只显示这一次。请抄录或复制后妥善保存，不要存进这个密码库本身。",
                    code = code,
                    confirmText = "下一步",
                    onConfirm = { AppState.confirmRecoveryCode() },
                )
            } else {
                // The frame takes the remaining height under the header and renders SetupPageStep
                // for the current index, passing every shared holder so a step can change mode,
                // store scanned accounts or move the step.
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    AuthRouterOobeFrame(step.value) { i ->
                        SetupPageStep(i, loginMode, localMode, step, accounts)
                    }.run { invoke() }
                }
            }
        }
    }

    /**
     * The welcome page only reports which path the user chose; the caller decides which step
     * follows each button.
     */
    @Composable
    fun OobeWelcome(onCreate: () -> Unit, onSetupDav: () -> Unit) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            AppLogo(Modifier.size(72.dp), ContentScale.Fit)
            Spacer(Modifier.height(16.dp))
            Text(AppInfo.NAME, color = AppC.titleDark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("密码只在你的设备上加密保存，也可以用自己的 WebDAV 网盘在多台设备间同步。",
                color = AppC.textMuted, fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            BigButton("创建新账户", Modifier.fillMaxWidth(), primary = true, onClick = onCreate)
            Spacer(Modifier.height(10.dp))
            BigButton("登录已有账户", Modifier.fillMaxWidth(), onClick = onSetupDav)
        }
    }

    /**
     * The address and account are prefilled from the saved settings once, but the WebDAV password
     * always starts empty and must be typed again.
     */
    @Composable
    fun OobeDav(isLogin: Boolean, onNext: (List<Pair<String, String>>) -> Unit, onSkip: () -> Unit) {
        val url = remember { mutableStateOf(SettingsStore.current.webdavUrl) }
        val user = remember { mutableStateOf(SettingsStore.current.webdavUser) }
        val pass = remember { mutableStateOf("") }
        val showPass = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        val err = remember { mutableStateOf("") }
        // A password of spaces still counts as filled, while the address and account must contain
        // non-space characters. Any probe in progress blocks the next one.
        val ready = url.value.isNotBlank() && user.value.isNotBlank() && pass.value.isNotEmpty() && !busy.value
        Column(Modifier.fillMaxWidth()) {
            Text(if (isLogin) "连接网盘" else "网盘同步", color = AppC.titleDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                if (isLogin) "填入存放账户的 WebDAV 网盘，找到账户后再登录。"
                else "可选：填入 WebDAV 网盘，账户会加密后同步到网盘；也可以跳过，只在本机使用。",
                color = AppC.textMuted, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The card gets the same holders as probe, so the fields and the button edit and read
            // one shared state.
            PmCard(Modifier.fillMaxWidth()) { AuthRouterOobeDavContent(ready, isLogin, onNext, url, user, pass, showPass, busy, err) }
            if (err.value.isNotEmpty()) Text(err.value, color = AppC.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(16.dp))
            // probe checks ready and busy again, so a late tap during recomposition cannot start a
            // second probe.
            BigButton(if (busy.value) "正在连接…" else "下一步", Modifier.fillMaxWidth(), primary = true, enabled = ready) {
                probe(ready, busy, url, user, pass, err, isLogin, onNext)
            }
            // Skipping is offered only when creating, because logging in needs a drive to find the
            // account on.
            if (!isLogin) {
                Spacer(Modifier.height(10.dp))
                BigButton("跳过，只在本机使用", Modifier.fillMaxWidth(), enabled = !busy.value, onClick = onSkip)
            }
        }
    }

    /**
     * Joins an existing account using its account code and account password; the drive settings
     * must already be saved by the previous step.
     */
    @Composable
    fun OobeLogin(onBack: () -> Unit) {
        val code = remember { mutableStateOf("") }
        val err = remember { mutableStateOf("") }
        val master = remember { mutableStateOf("") }
        val showMaster = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        Column(Modifier.fillMaxWidth()) {
            Text("登录已有账户", color = AppC.titleDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("输入账户代码和账户密码，从网盘把账户接到这台设备上。", color = AppC.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(16.dp))
            PmCard(Modifier.fillMaxWidth()) { AuthRouterOobeLoginContent(code, err, master, showMaster).run { invoke() } }
            if (err.value.isNotEmpty()) Text(err.value, color = AppC.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(16.dp))
            // Submit needs exactly ACCOUNT_CODE_LEN characters in the code and a non-empty
            // password. A shorter or longer code keeps the button disabled.
            BigButton(
                if (busy.value) "正在登录…" else "登录", Modifier.fillMaxWidth(), primary = true,
                enabled = code.value.length == ACCOUNT_CODE_LEN && master.value.isNotEmpty() && !busy.value,
            ) {
                // busy is set before the coroutine starts, so the button label and the cancel
                // behaviour switch at once.
                busy.value = true
                err.value = ""
                AppState.ioScope.launch {
                    // A thrown exception is logged and turned into text by describeUnlockFailure;
                    // otherwise the value join returns is used. oobeLoginJoinFinish receives that
                    // value with busy and err.
                    val e = runCatching { WebdavJoin.join(master.value, accountCode = code.value) }
                        .onFailure { ErrorLog.report(it) }
                        .getOrElse { describeUnlockFailure(it) }
                    oobeLoginJoinFinish(e, busy, err)
                }
            }
            Spacer(Modifier.height(10.dp))
            // While a login runs the button cancels it instead of going back.
            BigButton(if (busy.value) "取消登录" else "返回", Modifier.fillMaxWidth()) {
                // Cancelling does not clear busy itself; the button stays in cancel mode until the
                // join coroutine reaches oobeLoginJoinFinish.
                if (busy.value) { WebdavJoin.cancelJoin(); err.value = "正在取消…" } else onBack()
            }
        }
    }

    /**
     * Creates the first account, either local-only or on the drive set up in the previous step;
     * local comes from the setup page's localMode.
     */
    @Composable
    fun OobeCreate(local: Boolean) {
        val account = remember { mutableStateOf("") }
        val master = remember { mutableStateOf("") }
        val showMaster = remember { mutableStateOf(false) }
        val confirm = remember { mutableStateOf("") }
        val showConfirm = remember { mutableStateOf(false) }
        val err = remember { mutableStateOf("") }
        // All three password checks must pass, plus a non-blank account name, a matching
        // confirmation and AppState.busy being false. For example, "abcdefgh" has length 8 but
        // only one character class, so it fails. "Abcdefg1" passes the length and class checks and
        // still needs passwordStrength of at least GOOD. Any character that is not a letter or
        // digit, including a space, counts as a symbol.
        val m = master.value
        val longEnough = m.length >= 8
        val mixedEnough = charClassCount(m) >= 3
        val strongEnough = passwordStrength(m) >= Strength.GOOD
        val ok = account.value.isNotBlank() && longEnough && mixedEnough && strongEnough && m == confirm.value && !AppState.busy
        Column(Modifier.fillMaxWidth()) {
            Text(if (local) "创建本地账户" else "创建账户", color = AppC.titleDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                if (local) "数据只保存在这台设备上，之后可以在设置里迁到网盘。"
                else "账户加密后同步到刚才的网盘，别的设备用账户代码和账户密码接入。",
                color = AppC.textMuted, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(16.dp))
            PmCard(Modifier.fillMaxWidth()) {
                // The form gets the three check results so it can tick each requirement as the
                // user types.
                AuthRouterOobeCreateForm(longEnough, mixedEnough, strongEnough, ok, local, account, master, showMaster, confirm, showConfirm, err)(this)
            }
            if (err.value.isNotEmpty()) Text(err.value, color = AppC.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(16.dp))
            // The label follows the global busy flag, because registerUserAsync runs through
            // AppState rather than a local flag.
            BigButton(if (AppState.busy) "正在创建…" else "创建账户", Modifier.fillMaxWidth(), primary = true, enabled = ok) {
                oobeCreateSubmit(ok, local, account, master, err)
            }
        }
    }

    /** 引导步骤间横滑：前进从右进，后退从左进。 */
    fun oobeStepTransform(scope: AnimatedContentTransitionScope<Int>): ContentTransform {
        // Step indices are ordered, so a higher target index means moving forward. Going from 1 to
        // 2, the new page slides in from the right edge and the old one drifts left by a quarter
        // of its width; going back mirrors both.
        val forward = scope.targetState > scope.initialState
        val spec = tween<IntOffset>(280)
        // The slides take 280 ms, the incoming fade 200 ms and the outgoing fade 160 ms, so the
        // old page fades before the new one settles.
        return (slideInHorizontally(spec) { if (forward) it else -it } + fadeIn(tween(200))) togetherWith
            (slideOutHorizontally(spec) { if (forward) -it / 4 else it / 4 } + fadeOut(tween(160)))
    }

    /** 建首个账户：本地账户清掉网盘设置；网盘账户建好后同步一次。账户密钥随后由引导页展示。 */
    fun oobeCreateSubmit(
        ok: Boolean,
        local: Boolean,
        account: MutableState<String>,
        master: MutableState<String>,
        err: MutableState<String>,
    ) {
        // The checks are repeated here because the caller's ok value was computed at the last
        // composition and may be stale when the tap lands.
        if (!ok || AppState.busy) return
        err.value = ""
        // A local account clears the WebDAV address, user and sync flag before registering, so no
        // leftover drive settings carry over from an earlier attempt.
        if (local) SettingsStore.update { it.webdavUrl = ""; it.webdavUser = ""; it.syncEnabled = false }
        // The account name is trimmed, but the password is passed exactly as typed. On failure a
        // blank error falls back to a default message; on success only a drive account starts an
        // immediate sync.
        AppState.registerUserAsync(account.value.trim(), master.value) { r ->
            if (!r.ok) err.value = r.error.ifBlank { "创建失败，请重试" }
            else if (!local) SyncManager.syncNow(true)
            flushUiState()
        }
    }

    /** 一条账户密码要求：满足打勾（成功色），未满足打叉。 */
    @Composable
    fun Requirement(text: String, met: Boolean) {
        // The icon's content description says whether the requirement is met, so screen readers
        // hear the state and not just the text.
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (met) AppIcons.check else AppIcons.close, if (met) "已满足" else "未满足",
                Modifier.size(13.dp), tint = if (met) AppC.success else AppC.textFaint)
            Spacer(Modifier.width(4.dp))
            Text(text, color = if (met) AppC.success else AppC.textMuted, fontSize = 12.sp)
        }
    }

    /** 全屏账户密钥面板：展示、复制、勾选「已保存」后才能确认。 */
    @Composable
    fun RecoveryCodePanel(title: String, body: String, code: String, confirmText: String, onConfirm: () -> Unit) {
        // copied and copySeq are passed to the card content, which owns the copy feedback; they
        // are remembered here so they survive recomposition of the card.
        val clipboard = LocalClipboardManager.current
        val copied = remember { mutableStateOf(false) }
        val copySeq = remember { mutableStateOf(0) }
        // Keyed on the code, so a new key must be ticked again.
        val saved = remember(code) { mutableStateOf(false) }
        // The panel fills the screen, stays clear of the system bars and scrolls, so a long key
        // and text remain reachable on short screens. The card is capped at 420 dp wide.
        Box(
            Modifier.fillMaxSize().background(AppC.bg).windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState()).padding(20.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            PmCard(Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
                RecoveryCodeCardContent(title, body, onConfirm, clipboard, code, copied, copySeq, saved, confirmText).run { invoke() }
            }
        }
    }

    // ── 锁屏：PIN、账户密码、生物识别，忘记密码与切换账户 ──

    @Composable
    fun LockPage() {
        // The password and PIN holders are separate, so switching between the PIN pad and the
        // password form keeps what was typed in each.
        val master = remember { mutableStateOf("") }
        val err = remember { mutableStateOf("") }
        val showMaster = remember { mutableStateOf(false) }
        val pin = remember { mutableStateOf("") }
        val pinErr = remember { mutableStateOf("") }
        val bioStatus = remember { mutableStateOf("") }
        // The PIN pad comes first when a PIN is set; the user can switch to the account password.
        val usePin = remember { mutableStateOf(AppState.pinConfigured) }
        var showReset by remember { mutableStateOf(false) }
        var showSwitch by remember { mutableStateOf(false) }
        // The fingerprint option appears only when all three hold: the setting is on, the device
        // reports biometrics, and AppState has quick unlock available.
        val bioReady = SettingsStore.current.biometricEnabled && biometricAvailable() && AppState.quickUnlockAvailable
        // Clears the last status before prompting. A successful prompt only starts
        // unlockWithDeviceKey on ioScope, and the unlock result, not the prompt, decides the
        // outcome. Any error from either step lands in bioStatus.
        fun bioUnlock() {
            bioStatus.value = ""
            requestBiometric("验证身份以解锁", onSuccess = {
                AppState.ioScope.launch {
                    val r = AppState.unlockWithDeviceKey()
                    if (!r.ok) bioStatus.value = r.error
                    flushUiState()
                }
            }, onFail = { bioStatus.value = it; flushUiState() })
        }
        // One automatic prompt per lock (takeAutoBioAttempt), and none after a manual lock.
        LaunchedEffect(Unit) {
            // The auto prompt also needs unlockChoiceRequired to be false. It waits
            // BIO_ACTIVE_SETTLE_MS, 500 ms, before prompting; the effect runs once per entry into
            // composition.
            if (bioReady && !AppState.unlockChoiceRequired && AppState.takeAutoBioAttempt()) {
                delay(BIO_ACTIVE_SETTLE_MS)
                bioUnlock()
            }
        }
        Column(
            // Not scrollable itself: the password form scrolls inside its card.
            Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppLogo(Modifier.size(64.dp), ContentScale.Fit)
            Spacer(Modifier.height(12.dp))
            Text(SettingsStore.current.accountName.ifBlank { AppInfo.NAME }, color = AppC.titleDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("已锁定", color = AppC.textMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(24.dp))
            // Both flags must be true. If the PIN is removed while usePin is still true, the
            // password form shows instead.
            if (usePin.value && AppState.pinConfigured) {
                // The stored length is clamped into PinUnlock's allowed range, so the dots and the
                // auto-submit point always agree on one length.
                val len = AppState.pinLength.coerceIn(PinUnlock.MIN_LEN, PinUnlock.MAX_LEN)
                PinDots(total = len, filled = pin.value.length, error = pinErr.value.isNotEmpty())
                Text(pinErr.value, color = AppC.danger, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 10.dp).heightIn(min = 18.dp))
                Spacer(Modifier.height(12.dp))
                // Digits past the length are ignored, and each new digit clears the previous PIN
                // error.
                PinKeypad(onDigit = { d ->
                    if (pin.value.length < len) {
                        pin.value += d
                        pinErr.value = ""
                        // The PIN is checked as soon as its stored length is reached.
                        if (pin.value.length == len) AppState.unlockPinAsync(pin.value) { r ->
                            pin.value = ""
                            if (!r.ok) {
                                pinErr.value = r.error.ifBlank { "PIN 不正确" }
                                // A PIN that can no longer be used sends the user to the account password.
                                if (r.needMaster) { err.value = pinErr.value; usePin.value = false }
                            }
                            flushUiState()
                        }
                    }
                }, onBack = { pin.value = pin.value.dropLast(1) }, enabled = !AppState.busy)
                TextButton(onClick = { usePin.value = false }) { Text("用账户密码解锁", color = AppC.accent, fontSize = 13.sp) }
            } else {
                // The password form handles its own submit through masterLoginFormDoUnlock, using
                // the master and err holders shared with the PIN path.
                PmCard(Modifier.widthIn(max = 420.dp).fillMaxWidth()) { AuthRouterMasterLoginForm(master, err, showMaster)(this) }
                if (AppState.pinConfigured) {
                    TextButton(onClick = { usePin.value = true }) { Text("用 PIN 解锁", color = AppC.accent, fontSize = 13.sp) }
                }
            }
            if (bioReady) {
                TextButton(onClick = { bioUnlock() }) {
                    Icon(AppIcons.fingerprint, null, Modifier.size(18.dp), tint = AppC.accent)
                    Spacer(Modifier.width(6.dp))
                    Text(biometricName(), color = AppC.accent, fontSize = 13.sp)
                }
                if (bioStatus.value.isNotEmpty()) Text(bioStatus.value, color = AppC.danger, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { showReset = true }) { Text("忘记账户密码", color = AppC.textMuted, fontSize = 13.sp) }
                // Switching is offered only when AppState lists at least one other account on this
                // device.
                if (AppState.otherAccounts().isNotEmpty()) {
                    TextButton(onClick = { showSwitch = true }) { Text("切换账户", color = AppC.textMuted, fontSize = 13.sp) }
                }
            }
        }
        // The dialogs are composed after the column, so they draw over the lock page.
        if (showReset) RecoveryResetDialog(onDismiss = { showReset = false })
        if (showSwitch) AccountSwitchDialog(onDismiss = { showSwitch = false })
    }

    /** 忘记账户密码：用账户密钥设新的账户密码。 */
    @Composable
    private fun RecoveryResetDialog(onDismiss: () -> Unit) {
        // Uses the same password rules as OobeCreate, but requires a non-blank account key instead
        // of an account name; the confirmation field has no show toggle of its own.
        val code = remember { mutableStateOf("") }
        val err = remember { mutableStateOf("") }
        val pwd = remember { mutableStateOf("") }
        val showPwd = remember { mutableStateOf(false) }
        val confirm = remember { mutableStateOf("") }
        val p = pwd.value
        val longEnough = p.length >= 8
        val mixedEnough = charClassCount(p) >= 3
        val strongEnough = passwordStrength(p) >= Strength.GOOD
        val ok = code.value.isNotBlank() && longEnough && mixedEnough && strongEnough && p == confirm.value && !AppState.busy
        PmDialog(
            title = "用账户密钥重设密码",
            onDismiss = onDismiss,
            confirmText = if (AppState.busy) "正在重设…" else "重设",
            confirmEnabled = ok,
            onConfirm = { submitRecoveryReset(ok, err, code, pwd, onDismiss) },
        ) {
            // ok and onDismiss go to the content as well, so it can submit the same way as the
            // dialog's confirm button.
            RecoveryResetDialogContent(ok, onDismiss, longEnough, mixedEnough, strongEnough, code, err, pwd, showPwd, confirm)
        }
    }

    /**
     * An empty password or a running operation makes the call a no-op without touching err.
     */
    fun masterLoginFormDoUnlock(master: MutableState<String>, err: MutableState<String>) {
        if (master.value.isEmpty() || AppState.busy) return
        err.value = ""
        AppState.unlockMasterAsync(master.value) { r ->
            // The typed password stays after a failure so it can be corrected.
            if (!r.ok) err.value = r.error.ifBlank { "解锁失败" } else master.value = ""
            // flushUiState runs after both outcomes so the error or the unlocked state is shown
            // right away.
            flushUiState()
        }
    }

    // ── 已解锁：新加账户的初始化、添加账户、切换账户 ──

    /** 切到新加的账户后依次走：保存账户密钥 → 设置 PIN → 开启生物识别。 */
    @Composable
    fun AccountSetupHost() {
        // beginAccountSetup runs once each time the host enters composition; the steps below then
        // follow AppState flags.
        LaunchedEffect(Unit) { AppState.beginAccountSetup() }
        val code = AppState.pendingRecoveryForSetup()
        // The branches are checked in order. The key is shown only at step 1 with a stashed key,
        // then the PIN prompt, then the biometric prompt.
        when {
            AppState.accountSetupStep == 1 && code.isNotEmpty() -> Column(Modifier.fillMaxSize().background(AppC.bg)) {
                Box(Modifier.windowInsetsPadding(WindowInsets.statusBars)) {
                    // Zero or a negative total still draws a header with one step.
                    OobeStepHeader(filled = 1, steps = AppState.accountSetupTotal.coerceAtLeast(1))
                }
                RecoveryCodePanel(
                    title = "保存账户密钥",
                    body = "这是新账户的账户密钥，忘记账户密码时靠它找回。请抄录或复制后妥善保存。",
                    code = code,
                    confirmText = "下一步",
                    onConfirm = { AppState.confirmStashedRecovery() },
                )
            }
            AppState.pinPromptPending -> PinPromptOverlay()
            AppState.biometricPromptPending -> BiometricPromptOverlay()
            // Between steps the page stays opaque so the shell never flashes through.
            else -> Box(Modifier.fillMaxSize().background(AppC.bg))
        }
    }

    @Composable
    fun AddAccountDialog(onDismiss: () -> Unit) {
        // step starts at "mode". doCreate and doLogin move it to "added" on success; the other
        // step values are set by the dialog content.
        val step = remember { mutableStateOf("mode") }
        val dav = remember { mutableStateOf(false) }
        val err = remember { mutableStateOf("") }
        val davUrl = remember { mutableStateOf("") }
        val davUser = remember { mutableStateOf("") }
        val davPass = remember { mutableStateOf("") }
        val showDavPass = remember { mutableStateOf(false) }
        val allowInsecure = remember { mutableStateOf(false) }
        val name = remember { mutableStateOf("") }
        val master = remember { mutableStateOf("") }
        val showMaster = remember { mutableStateOf(false) }
        val confirm = remember { mutableStateOf("") }
        val showConfirm = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        val code = remember { mutableStateOf("") }
        // Outside taps and back do nothing while an operation runs.
        Dialog(
            onDismissRequest = { if (!busy.value) onDismiss() },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AddAccountDialogContent(
                    onDismiss, step, dav, err, davUrl, davUser, davPass, showDavPass, allowInsecure,
                    name, master, showMaster, confirm, showConfirm, busy, code,
                )
            }
        }
    }

    /** 选一个本机的其它账户切换过去（切换后停在该账户的锁屏）。 */
    @Composable
    fun AccountSwitchDialog(onDismiss: () -> Unit, isMultiAccount: Boolean = false) {
        // The list is read once when the dialog opens, so accounts added while it is open do not
        // appear.
        val accounts = remember { AppState.otherAccounts() }
        // The single visible button closes the dialog; an empty dismissText leaves no second
        // button text.
        PmDialog(title = "切换账户", onDismiss = onDismiss, confirmText = "取消", dismissText = "", onConfirm = onDismiss) {
            if (accounts.isEmpty()) {
                Text(if (isMultiAccount) "本机还没有其它账户，可以先「添加账户」。" else "本机没有其它账户。",
                    color = AppC.textMuted, fontSize = 13.sp)
            }
            accounts.forEach { a ->
                Column(
                    Modifier.fillMaxWidth().clickableNoRipple {
                        // The dialog is closed before switchAccount runs, so it is not drawn over
                        // the other account's lock screen.
                        onDismiss()
                        AppState.switchAccount(a.code)
                    }.padding(vertical = 10.dp),
                ) {
                    // An account with a blank name shows its code as the title.
                    Text(a.name.ifBlank { a.code }, color = AppC.textPrimary, fontSize = 15.sp)
                    Text("账户代码 ${a.code}", color = AppC.textFaint, fontSize = 12.sp)
                }
            }
        }
    }

    @Composable
    fun AddModeOption(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().clip(CardShape).background(AppC.chipGray)
                .clickableNoRipple { onClick() }.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icons that take their tint from LocalContentColor pick up the accent colour without
            // a tint of their own.
            CompositionLocalProvider(LocalContentColor provides AppC.accent) { icon() }
            Spacer(Modifier.width(12.dp))
            Text(label, color = AppC.textPrimary, fontSize = 15.sp)
        }
    }

    @Composable
    fun StepCaption(text: String) {
        // Plain muted caption with a small bottom gap, used above a step's fields.
        Text(text, color = AppC.textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
    }

    /** 网盘三项（地址、账号、网盘密码）；地址是 http:// 时提示风险并给「允许明文连接」开关。 */
    @Composable
    fun DavFields(
        url: String, onUrl: (String) -> Unit,
        user: String, onUser: (String) -> Unit,
        pass: String, onPass: (String) -> Unit,
        showPass: Boolean, onToggleShowPass: () -> Unit,
        allowInsecure: Boolean, onAllowInsecure: (Boolean) -> Unit,
    ) {
        // Field order matches the keyboard's next action: address, then account, then the secret
        // field.
        FieldLabel("服务器地址")
        PmField(url, onUrl, "例如 https://dav.jianguoyun.com/dav/", FieldKind.RAW, next = true)
        FieldLabel("账号")
        PmField(user, onUser, "", FieldKind.RAW, next = true)
        FieldLabel("网盘密码")
        SecretField(pass, onPass, visible = showPass, onToggleVisible = onToggleShowPass)
        if (url.trim().startsWith("http://", ignoreCase = true)) {
            Spacer(Modifier.height(8.dp))
            Text("明文 http:// 会把密码一起发出去", fontSize = 12.sp, color = AppC.danger)
            ToggleRow("允许明文连接", allowInsecure, onToggle = onAllowInsecure)
        }
    }

    @Composable
    fun AddDialogPrimary(text: String, onClick: () -> Unit) {
        // The haptic fires before onClick, so the tap is felt even if onClick does nothing.
        Button(
            onClick = { haptic(HapticKind.TAP); onClick() }, shape = CardShape,
            colors = ButtonDefaults.buttonColors(containerColor = AppC.accentFill, contentColor = readableOn(AppC.accentFill)),
        ) { Text(text, fontSize = 14.sp) }
    }
}

/** 网盘三项是否齐全；明文 http:// 须先打开「允许明文连接」。不齐时把原因写进 [err]。 */
internal fun davReady(
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    err: MutableState<String>,
    allowInsecure: MutableState<Boolean>,
): Boolean {
    val msg = when {
        url.value.isBlank() || user.value.isBlank() || pass.value.isEmpty() -> "地址、账号、网盘密码三样都要填"
        url.value.trim().startsWith("http://", ignoreCase = true) && !allowInsecure.value -> "地址是 http://：先打开「允许明文连接」"
        else -> return true
    }
    err.value = msg
    return false
}

/** 添加账户·创建：校验后在旁边建新账户（网盘账户带上三项网盘信息），成功后到 "added" 页。 */
internal fun doCreate(
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    master: MutableState<String>,
    confirm: MutableState<String>,
    err: MutableState<String>,
    dav: MutableState<Boolean>,
    davUrl: MutableState<String>,
    davUser: MutableState<String>,
    davPass: MutableState<String>,
    allowInsecure: MutableState<Boolean>,
    step: MutableState<String>,
) {
    // Checks run in order: name, then matching confirmation, then passwordPolicyError, where null
    // means the password is accepted. Only the first failure is shown.
    if (busy.value) return
    val msg = when {
        name.value.isBlank() -> "请填写账户名"
        master.value != confirm.value -> "两次输入的账户密码不一致"
        else -> passwordPolicyError(master.value)
    }
    if (msg != null) { err.value = msg; return }
    busy.value = true
    err.value = ""
    // The address and account are trimmed, but the WebDAV password is kept as typed. A local
    // account passes null for the whole triple.
    val webdav = if (dav.value) Triple(davUrl.value.trim(), davUser.value.trim(), davPass.value) else null
    // busy is cleared in the callback before the result is applied; a null error means success and
    // moves to "added".
    AppState.createAccountAsync(name.value.trim(), master.value, webdav, allowInsecure.value) { e ->
        busy.value = false
        if (e != null) err.value = e else step.value = "added"
        flushUiState()
    }
}

/** 添加账户·登录：按账户代码从网盘接入已有账户，成功后到 "added" 页。 */
internal fun doLogin(
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    master: MutableState<String>,
    davUrl: MutableState<String>,
    davUser: MutableState<String>,
    davPass: MutableState<String>,
    err: MutableState<String>,
    allowInsecure: MutableState<Boolean>,
    step: MutableState<String>,
) {
    if (busy.value) return
    // Only the code's length is compared with ACCOUNT_CODE_LEN here; the characters themselves are
    // not checked.
    val msg = when {
        code.value.length != ACCOUNT_CODE_LEN -> "账户代码是 8 位数字"
        master.value.isEmpty() -> "请输入账户密码"
        else -> null
    }
    if (msg != null) { err.value = msg; return }
    busy.value = true
    err.value = ""
    // The address and account are trimmed; the WebDAV password, code and account password are
    // passed as entered.
    AppState.loginAccountAsync(davUrl.value.trim(), davUser.value.trim(), davPass.value, code.value, master.value, allowInsecure.value) { e ->
        busy.value = false
        if (e != null) err.value = e else step.value = "added"
        flushUiState()
    }
}

/** 引导·网盘步：存下网盘信息并列出网盘上的账户，结果交给 [handleProbeResult]。 */
internal fun probe(
    ready: Boolean,
    busy: MutableState<Boolean>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    err: MutableState<String>,
    loginMode: Boolean,
    onNext: (List<Pair<String, String>>) -> Unit,
) {
    // busy is set before the launch, so a second tap is rejected even before the coroutine starts.
    if (!ready || busy.value) return
    busy.value = true
    err.value = ""
    AppState.ioScope.launch {
        // Credentials are saved before scanning, and both calls share one runCatching. A throw
        // from saveCredentials skips the scan, and either failure reaches handleProbeResult as a
        // failed Result.
        val result = runCatching {
            WebdavJoin.saveCredentials(url.value, user.value, pass.value)
            WebdavJoin.scanAccounts()
        }
        handleProbeResult(result, loginMode, onNext, busy, err)
    }
}

/** 忘记密码：用账户密钥重设账户密码；成功关闭弹窗（随后展示新的账户密钥）。 */
internal fun submitRecoveryReset(
    ok: Boolean,
    err: MutableState<String>,
    code: MutableState<String>,
    pwd: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // No local busy flag is kept here; ok already includes !AppState.busy. The key is trimmed but
    // the new password is not.
    if (!ok) return
    err.value = ""
    // A null error closes the dialog; otherwise the message is shown and the dialog stays open for
    // another try.
    AppState.resetMasterWithRecoveryAsync(code.value.trim(), pwd.value) { e ->
        if (e != null) err.value = e else onDismiss()
        flushUiState()
    }
}

/** 重新验证：账户代码 8 位且填了账户密码才提交；失败把原因写进 [err]。 */
internal fun submitReauth(
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    master: MutableState<String>,
    err: MutableState<String>,
) {
    // Invalid input returns silently with no error text, and the haptic below fires only when a
    // request is actually sent.
    if (busy.value || code.value.length != ACCOUNT_CODE_LEN || master.value.isEmpty()) return
    haptic(HapticKind.TAP)
    busy.value = true
    err.value = ""
    // Success only clears busy; what follows reauthentication is left to AppState.
    AppState.reauthAsync(code.value, master.value) { e ->
        busy.value = false
        if (e != null) err.value = e
        flushUiState()
    }
}
