/*
 * Builds the Compose screens for choosing a PIN, turning on biometric quick unlock and checking
 * the account password before a device joins. PinKeySurface gives PinKeypad its round,
 * press-scaled keys, and PinDots draws entry progress. SetPinFlow ties the keypad and buttons to a
 * PinFlowState through its push, back and confirm calls. PinPromptOverlay passes the confirmed PIN
 * to AppState.setPinAsync and shows any error. BiometricPromptOverlay routes its enable button
 * through enableBiometric, and JoinMasterGatePage goes through Backend. Both prompt overlays read
 * AppState setup flags to choose between locking and dismissing, and to number the step header.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.OobeStepHeader
import com.solvevel.shared.design.PmCard
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.haptic
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.crypto.PinUnlock
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.util.flushUiState

// Row of PIN entry dots; filled dots grow to full size, all dots turn red on error
@Composable
fun PinDots(total: Int, filled: Int, error: Boolean=false, modifier: Modifier=Modifier) {
    // Up to 8 dots use 14 dp dots with 14 dp gaps; longer rows shrink to 10 dp dots and 8 dp gaps.
    // For 16 dots that gives 16×10 + 15×8 = 280 dp instead of 16×14 + 15×14 = 434 dp.
    val size = if(total<=8)14.dp else 10.dp; val spacing = if(total<=8)14.dp else 8.dp
    Row(modifier=modifier.fillMaxWidth(),horizontalArrangement=Arrangement.Center,verticalAlignment=Alignment.CenterVertically){
        // A dot counts as entered when its index is below filled. With total 6 and filled 2, dots
        // 0 and 1 grow to full size in the accent colour, and dots 2–5 stay at 0.72 in the divider
        // colour.
        repeat(total){i->
            val target = if(i<filled)1f else .72f
            // This is called once per dot, so each dot keeps its own animation, tied to its
            // position in the loop. A 120 ms tween eases between the two scales.
            val scale by animateFloatAsState(target, tween(120), label="pinDot")
            // The error flag wins over the filled state, so every dot turns red whatever the
            // count. The scale is applied in graphicsLayer, so a dot's laid-out size stays fixed
            // and the row does not shift as dots grow.
            Box(Modifier.size(size).graphicsLayer{scaleX=scale; scaleY=scale}.clip(CircleShape).background(if(error)AppC.danger else if(i<filled)AppC.accent else AppC.divider))
            // The gap is added only between dots and not after the last one, so the row stays
            // centred.
            if(i!=total-1) Spacer(Modifier.width(spacing))
        }
    }
}

/**
 * One diameter is shared by every key and by the blank slot in the bottom row, so the three
 * columns line up.
 */
private val PIN_KEY_SIZE = 62.dp

/**
 * 3×3 數字鍵盤，底列另有 0 與退格。
 */
@Composable
fun PinKeypad(
    onDigit: (String) -> Unit,
    onBack: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The keypad is three rows of digit keys, then a bottom row holding a blank, 0 and backspace.
    // All keys share the enabled flag.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // chunked(3) turns the nine labels into [1,2,3], [4,5,6] and [7,8,9], which gives the
        // phone-style top-down order.
        val rows = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9").chunked(3)
        for (row in rows) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                for (s in row) {
                    // Each lambda captures its own label, so onDigit receives exactly the digit
                    // string shown on the key.
                    PinKey(label = s, enabled = enabled, onClick = { onDigit(s) })
                }
            }
            // The spacer follows every digit row, including 7–9, which also gives the gap above
            // the bottom row.
            Spacer(Modifier.height(14.dp))
        }
        // 底列：空 / 0 / 退格
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // This blank is the size of a key, so 0 sits under 8 and backspace sits under 9.
            Spacer(Modifier.size(PIN_KEY_SIZE))
            PinKey(label = "0", enabled = enabled, onClick = { onDigit("0") })
            // Backspace uses the same surface as the digits, so it gets the same press scale,
            // haptic and disabled handling. onBack is passed on unchanged.
            PinKeySurface(enabled = enabled, onClick = onBack) {
                Icon(
                    AppIcons.backspace, contentDescription = "退格",
                    modifier = Modifier.size(20.dp),
                    tint = if (enabled) AppC.textMuted else AppC.textDisabled
                )
            }
        }
    }
}

@Composable
private fun PinKey(label: String, enabled: Boolean, onClick: () -> Unit) {
    // A digit key is the shared surface with a text label, drawn in the disabled text colour when
    // the key is off.
    PinKeySurface(enabled = enabled, onClick = onClick) {
        Text(
            label,
            color = if (enabled) AppC.textPrimary else AppC.textDisabled,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// A tappable circular key that shrinks slightly while pressed and draws its content centred.
@Composable
private fun PinKeySurface(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The source is remembered so it survives recomposition. The same instance feeds both
    // clickable and collectIsPressedAsState, which is how the press is seen.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A press on a disabled key is ignored for drawing, so it neither shrinks nor darkens.
    val active = pressed && enabled
    val scale by animateFloatAsState(
        targetValue = if (active) 0.93f else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "pinKey",
    )
    // With indication set to null, the 0.93 scale and the padKeyDown colour stand in for a ripple.
    // When enabled is false, clickable ignores taps, so neither the haptic nor onClick fires.
    Box(
        modifier = Modifier
            .size(PIN_KEY_SIZE)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(CircleShape)
            // A disabled key is drawn flat with a hairline edge.
            .background(if (!enabled) AppC.bg3 else if (active) AppC.padKeyDown else AppC.padKey)
            .border(1.dp, if (enabled) AppC.glassBorder else AppC.hairline, CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = {
                    haptic(HapticKind.TAP)
                    onClick()
                },
            ),
        contentAlignment = Alignment.Center,
    ) { content() }
}

// Lays out the PIN entry screen: the entry fields, the keypad for single-field entry,
// and the back / confirm / dismiss buttons.
@Composable
fun SetPinFlow(
    busy: Boolean = false,
    message: String = "",
    onComplete: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    title: String = "设置 PIN",
    hint: String = "6-16 位数字，只存在这台设备上。",
    confirmLabel: String = "完成",
    backLabel: String = "取消",
    dismissLabel: String? = null,
    state: PinFlowState = remember { PinFlowState() },
    showButtons: Boolean = true,
) {
    // These values are read here from the state and passed down to the entry content as arguments.
    val typed = state.typed
    val mismatch = state.mismatch
    // Confirm needs the state to report ready and no save in progress. While busy is true, the
    // button is greyed even with a valid PIN.
    val canConfirm = state.ready && !busy
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value that SetPinFlowContent returns is applied to this BoxWithConstraints scope,
        // which gives it the measured width limits to lay out against.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            SetPinFlowContent(
                title, state, hint, busy, onComplete, typed, mismatch, message, PinUnlock.MIN_LEN
            )(this)
        }
        // Single-field entry uses the shared keypad.
        if (!state.twoFields) {
            Spacer(Modifier.height(18.dp))
            // Digits and backspace go straight into the state. The keypad is disabled while busy,
            // so nothing can be typed during a save.
            PinKeypad({ state.push(it) }, { state.back() }, enabled = !busy)
        }
        if (showButtons) {
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // The back button appears only when the caller supplies onBack.
                if (onBack != null) TextButtonLike(backLabel) { onBack() }
                PinConfirmButton(confirmLabel, enabled = canConfirm) {
                    // busy is checked again when the click happens. The PIN reaches onComplete
                    // only through state.confirm.
                    if (!busy) state.confirm(onComplete)
                }
                // Dismiss calls AppState.dismissPinPrompt directly, apart from onBack, and is
                // shown only when a label is given.
                if (dismissLabel != null) TextButtonLike(dismissLabel) { AppState.dismissPinPrompt() }
            }
        }
    }
}

/**
 * PIN entry and confirmation fields for the desktop layout. Input is reduced to
 * ASCII digits and capped at 16 characters.
 */
@Composable
internal fun DesktopPinFields(state: PinFlowState, onComplete: () -> Unit) {
    // Each field has its own show/hide flag, so revealing the PIN does not reveal the
    // confirmation.
    var showPin by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }

    // Keeps only the characters '0'..'9' and truncates to [max].
    fun digitsOnly(max: Int, s: String): String = s.filter { it in '0'..'9' }.take(max)

    Column(
        Modifier.widthIn(max = 320.dp).fillMaxWidth(),
    ) {
        FieldLabel("PIN 码")
        // Every edit is filtered before it reaches the state. Pasting "12a3 4" stores "1234", and
        // input past PinUnlock.MAX_LEN is cut off.
        SecretField(
            value = state.typed,
            onValueChange = { state.setPin(digitsOnly(PinUnlock.MAX_LEN, it)) },
            placeholder = "6-16 位数字",
            visible = showPin, onToggleVisible = { showPin = !showPin },
        )
        FieldLabel("确认 PIN")
        // onDone on the confirmation field runs onComplete, so the keyboard's done action submits
        // the form.
        SecretField(
            value = state.typedConfirm,
            onValueChange = { state.setConfirm(digitsOnly(PinUnlock.MAX_LEN, it)) },
            visible = showConfirm, onToggleVisible = { showConfirm = !showConfirm },
            onDone = onComplete,
        )
    }
}

/**
 * Confirm button for the desktop keypad. It uses the accent colour and reacts to
 * clicks only while [enabled]; otherwise it is drawn in the divider colour.
 */
@Composable
internal fun PinConfirmButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button gets no click modifier at all, rather than a click that is ignored. Its
    // text switches to the faint colour.
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (enabled) AppC.accentFill else AppC.divider)
            .then(if (enabled) Modifier.clickableNoRipple { onClick() } else Modifier)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            color = if (enabled) readableOn(AppC.accentFill) else AppC.textFaint,
        )
    }
}

@Composable
internal fun TextButtonLike(text: String, onClick: () -> Unit) {
  // This has no enabled parameter: each tap plays the haptic and then calls onClick, with no
  // ripple because indication is null.
  val interaction = remember { MutableInteractionSource() }
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(8.dp))
      .clickable(interactionSource = interaction, indication = null) {
        haptic(HapticKind.TAP)
        onClick()
      }
      .padding(horizontal = 12.dp, vertical = 8.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(text, color = AppC.textMuted, fontSize = 13.sp)
  }
}

/**
 * PIN 设置页：处于应用内设置流程时返回即锁定，否则关闭 PIN 提示。
 */
@Composable
fun PinPromptOverlay() {
  // pinError and pinSaving become SetPinFlow's message and busy arguments.
  var pinError by remember { mutableStateOf("") }
  var pinSaving by remember { mutableStateOf(false) }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(AppC.bg)
      .windowInsetsPadding(WindowInsets.systemBars),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    val accountSetupStep = AppState.accountSetupStep
    // In-app setup means either the PIN setup flag is set or an account setup step is under way
    // (step above 0).
    val isInAppSetup = AppState.setupFlowPin || accountSetupStep > 0
    // During setup, skipping locks the app; otherwise it only closes the PIN prompt.
    fun skipPin() {
      if (isInAppSetup) {
        AppState.lock()
      } else {
        AppState.dismissPinPrompt()
      }
    }

    // The handler is always on, so system back never leaves this overlay except through skipPin.
    SystemBackHandler(enabled = true, onBack = { skipPin() })
    PageTopBar(
      "设置 PIN 码",
      onBack = if (isInAppSetup) ({ AppState.lock() }) else null,
    )
    if (isInAppSetup) {
      // The account total is raised to at least 1, so the header never gets zero steps. For
      // example, an accountSetupTotal of 0 becomes 1.
      val setupTotal = if (accountSetupStep > 0) {
        AppState.accountSetupTotal.coerceAtLeast(1)
      } else {
        AppState.oobeTotalSteps
      }
      val setupStep = if (accountSetupStep > 0) {
        accountSetupStep
      } else {
        // In the OOBE flow the PIN page is step 3 in the login flow and step 4 otherwise. The
        // biometric page uses 4 and 5, one step later.
        if (AppState.oobeLoginFlow) 3 else 4
      }
      OobeStepHeader(
        filled = setupStep,
        steps = setupTotal,
        modifier = Modifier.padding(bottom = 4.dp),
      )
    }
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      contentAlignment = Alignment.Center,
    ) {
      // The first three arguments are positional: busy, message and onComplete.
      SetPinFlow(
        pinSaving,
        pinError,
        { pin ->
          pinSaving = true
          // pinSaving turns true before the async call and false in its callback, so the keypad
          // and confirm button stay disabled until the result arrives. On success this screen
          // changes nothing itself.
          AppState.setPinAsync(pin) { result ->
            pinSaving = false
            if (!result.ok) {
              // A failure with a blank error text falls back to a generic retry message; any other
              // text is shown as given.
              pinError = result.error.ifBlank { "设置失败，请重试" }
            }
          }
        },
        hint = "",
        dismissLabel = "先不用",
      )
    }
  }
}

// 快捷解锁（生物识别）开启页：指纹图标、启用按钮与「先不用」按钮，失败时显示状态文字。
@Composable
fun BiometricPromptOverlay() {
    // Returning before the remember calls drops the status and pending flag whenever the overlay
    // is hidden, so each showing starts with no error and the enable button active.
    if (!AppState.biometricPromptPending) return
    // It appears in the title and on the enable button.
    val label = biometricName()
    // These remembered values are created only while the prompt is pending and are passed by
    // reference to enableBiometric, which updates them from its callbacks.
    val pending = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(AppC.bg).windowInsetsPadding(WindowInsets.systemBars),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val accountStep = AppState.accountSetupStep
        val inAcctFlow = accountStep > 0
        // 返回：设置流程中（账号流或 setupFlowBiometric）回到锁屏（AppState.lock()），否则视为跳过；
        // 仅设置流程中顶栏显示返回按钮。
        val inSetupFlow = AppState.setupFlowBiometric || inAcctFlow
        // Back has the same split as in PinPromptOverlay: it locks during setup and otherwise
        // skips the prompt without changing the setting.
        SystemBackHandler(true) { if (inSetupFlow) AppState.lock() else skipBiometricPrompt() }
        PageTopBar("开启" + label, if (inSetupFlow) ({ AppState.lock() }) else null)
        // 步骤号：账号流用 accountSetupStep / accountSetupTotal（至少为 1）；
        // 否则用 OOBE 的第 4 步（登录流）或第 5 步，总数为 oobeTotalSteps。
        if (inSetupFlow) {
            // For example, an account flow at step 2 of 0 shows step 2 of 1. An OOBE login flow
            // shows step 4 of oobeTotalSteps.
            val rawStep = if (accountStep > 0) accountStep else if (AppState.oobeLoginFlow) 4 else 5
            val rawTotal = if (accountStep > 0) AppState.accountSetupTotal.coerceAtLeast(1) else AppState.oobeTotalSteps
            OobeStepHeader(
                filled = rawStep,
                modifier = Modifier.padding(bottom = 4.dp),
                steps = rawTotal
            )
        }
        // The weighted box takes all height below the header and centres a column no wider than
        // 380 dp.
        Box(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            Column(Modifier.widthIn(max = 380.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(76.dp).clip(CircleShape).background(AppC.chipGray), contentAlignment = Alignment.Center) {
                    Icon(AppIcons.fingerprint, null, Modifier.size(38.dp), tint = AppC.accent)
                }
                Spacer(Modifier.height(20.dp))
                Text("快捷解锁", color = AppC.titleDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("您随时可以在设置中管理此设置", color = AppC.textMuted, fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))
                // While a request is pending, the button shows a waiting label and is disabled,
                // which matches the early return in enableBiometric.
                BigButton(
                    if (pending.value) "正在等系统验证…" else "启用" + label,
                    Modifier.fillMaxWidth(),
                    primary = true,
                    enabled = !pending.value,
                    onClick = { enableBiometric(label, pending, status) }
                )
                Spacer(Modifier.height(8.dp))
                // The skip button has no pending check, so the prompt can be dismissed while a
                // system request is still open.
                BigButton("先不用", Modifier.fillMaxWidth(), primary = false, onClick = { skipBiometricPrompt() })
                // The error line appears only after a failed attempt has written a non-empty
                // status.
                if (status.value.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(status.value, color = AppC.danger, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
                }
            }
        }
    }
}

// Account-password gate screen: top bar, masked password field, error line and submit button.
@Composable
fun JoinMasterGatePage() {
    // The typed password, its visibility, the last error and a re-entry flag are all local to this
    // screen.
    var master by remember { mutableStateOf("") }
    var showMaster by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // System back is swallowed on this screen.
    SystemBackHandler(true) { }
    // joinWithMaster returns its Result directly, so busy is set and cleared within this single
    // call. The early return guards against re-entry while it runs.
    fun submit() {
        if (busy) return
        busy = true; error = ""
        // On success the gate is skipped through resetLock. On any failure a fixed wrong-password
        // message is shown, whatever reason the Result carries.
        Backend.joinWithMaster(master).fold(
            onSuccess = { Backend.resetLock(); },
            onFailure = { error = "主密码错误" },
        )
        busy = false
    }
    fun leave() {
        // Leaving is ignored while a check runs. Otherwise cancelJoin skips the gate, the same
        // AppState call the success path makes.
        if (busy) return
        Backend.cancelJoin()
    }
    Column(Modifier.fillMaxSize().background(AppC.bg).windowInsetsPadding(WindowInsets.systemBars)) {
        PageTopBar(
            "验证账户密码",
            { leave() },
        )
        Box(Modifier.fillMaxWidth().weight(1f).padding(24.dp), contentAlignment = Alignment.Center) {
            // On wide layouts the card is capped at 420 dp; on narrow ones it fills the padded
            // width.
            PmCard(Modifier.then(if (LayoutFlags.wide.value) Modifier.widthIn(max = 420.dp) else Modifier).fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Text("验证账户密码", color = AppC.titleDark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("输入账户密码，确认这台设备能用它解锁",
                        color = AppC.textMuted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp))
                    FieldLabel("账户密码")
                    SecretField(master, { master = it },
                        visible = showMaster,
                        onToggleVisible = { showMaster = !showMaster },
                        onDone = { submit() },
                    )
                    if (error.isNotEmpty()) Text(error, color = AppC.danger, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp))
                    // The button needs a non-empty password and no check in progress. The third
                    // colour argument sets the disabled container to the divider colour.
                    Button(
                        onClick = { submit() },
                        enabled = master.isNotEmpty() && !busy,
                        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(AppC.accentFill, readableOn(AppC.accentFill),
                            AppC.divider),
                    ) { JoinMasterGateButtonLabel(busy) }
                }
            }
        }
    }
}

/** 起始 PIN 流的确认：忙时不响应。 */
internal fun setPinFlowConfirm(busy: Boolean, state: PinFlowState, onComplete: (String) -> Unit) {
    // This applies the same busy guard as the confirm button inside SetPinFlow.
    if (!busy) state.confirm(onComplete)
}

/** 系统返回键拦截；[enabled] 为 false 时交还给下层处理。 */
@Composable
fun SystemBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // While enabled is true, the callback takes the back press, so the system does not also handle
    // it.
    BackHandler(enabled = enabled, onBack = onBack)
}

/** 页面顶栏：返回箭头（[onBack] 为 null 时不显示）+ 标题 + 右侧可选内容。 */
@Composable
fun PageTopBar(title: String, onBack: (() -> Unit)?, trailing: (@Composable () -> Unit)? = null) {
    // This is a fixed 52 dp bar: an optional 40 dp back target, a title and optional trailing
    // content.
    Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            Box(Modifier.size(40.dp).clickableNoRipple { onBack() }, contentAlignment = Alignment.Center) {
                Icon(AppIcons.arrowBack, "返回", Modifier.size(20.dp), tint = AppC.titleDark)
            }
        } else {
            // Without a back arrow, a 12 dp spacer keeps the title off the screen edge.
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the title all remaining width and pushes the trailing content to the
        // right. Long titles are limited to one line.
        Text(title, Modifier.weight(1f), color = AppC.titleDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        trailing?.invoke()
    }
}

// ─── 生物识别：开启页的动作与状态读取 ───────────────────────────────────────────

/** 本平台生物识别的叫法：Windows 上是 Windows Hello，其余为指纹解锁。 */
fun biometricName(): String = if (platformLabel == "Windows") "Windows Hello" else "指纹解锁"

/**
 * 验证一次生物识别，成功即开启快捷解锁并关闭开启页；失败把原因写进 [status]。
 * 验证期间 [pending] 为 true，重复点击不再发起。
 */
internal fun enableBiometric(label: String, pending: MutableState<Boolean>, status: MutableState<String>) {
    // This guard stops a second system request while one is pending, even if the disabled button
    // is somehow bypassed.
    if (pending.value) return
    pending.value = true
    // The status is cleared at the start of every attempt, so an old failure message never stays
    // visible during a new request.
    status.value = ""
    // On success the setting is saved before the prompt is dismissed. On failure the error text
    // goes into status. Both paths clear pending and call flushUiState.
    requestBiometric(
        reason = "验证以开启$label",
        onSuccess = {
            SettingsStore.update { it.biometricEnabled = true }
            pending.value = false
            AppState.dismissBiometricPrompt()
            flushUiState()
        },
        onFail = { error ->
            status.value = error
            pending.value = false
            flushUiState()
        },
    )
}

/** 跳过开启页：只关闭提示，不改 biometricEnabled。 */
internal fun skipBiometricPrompt() = AppState.dismissBiometricPrompt()

/** 入网验证页（[JoinMasterGatePage]）的后端：验证账户密码、验证后放行、放弃验证。 */
internal object Backend {
    /** 在本机验证账户密码；失败时带回原因。 */
    fun joinWithMaster(master: String): Result<Unit> =
        AppState.verifyJoinMaster(master)?.let { Result.failure(IllegalStateException(it)) } ?: Result.success(Unit)

    /** 验证通过：关掉闸门，接着走 PIN 设置。 */
    fun resetLock() = AppState.skipJoinMasterGate()

    /** 不验证直接离开：同样关掉闸门，接着走 PIN 设置。 */
    fun cancelJoin() = AppState.skipJoinMasterGate()
}
