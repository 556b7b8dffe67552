package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.OobeStepHeader
import com.solvevel.shared.design.haptic
import com.solvevel.shared.state.AppState

@Composable
private fun TextButtonLike(text: String, onClick: () -> Unit) {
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
    // Setup counts as in-app when the PIN step came from the setup flow or an account setup step
    // is active. This flag decides whether backing out locks the app or only dismisses the prompt.
    val isInAppSetup = AppState.setupFlowPin || accountSetupStep > 0
    fun skipPin() {
      if (isInAppSetup) {
        AppState.lock()
      } else {
        AppState.dismissPinPrompt()
      }
    }

    // Always enabled, so system back is always routed through skipPin.
    SystemBackHandler(enabled = true, onBack = { skipPin() })
    PageTopBar(
      "设置 PIN 码",
      onBack = if (isInAppSetup) ({ AppState.lock() }) else null,
    )
    if (isInAppSetup) {
      val setupTotal = if (accountSetupStep > 0) {
        // This keeps the header total at least 1, e.g. an accountSetupTotal of 0 is shown as 1.
        AppState.accountSetupTotal.coerceAtLeast(1)
      } else {
        AppState.oobeTotalSteps
      }
      val setupStep = if (accountSetupStep > 0) {
        accountSetupStep
      } else {
        // OOBE uses fixed positions: step 3 in the login flow and step 4 otherwise.
        if (AppState.oobeLoginFlow) 3 else 4
      }
      OobeStepHeader(
        step = setupStep,
        total = setupTotal,
        modifier = Modifier.padding(bottom = 4.dp),
      )
    }
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      contentAlignment = Alignment.Center,
    ) {
      SetPinFlow(
        pinSaving,
        pinError,
        { pin ->
          pinSaving = true
          // pinSaving is cleared on every result. Only a failure sets pinError, and a blank error
          // message falls back to a generic retry text.
          AppState.setPinAsync(pin) { result ->
            pinSaving = false
            if (!result.ok) {
              pinError = result.error.ifBlank { "设置失败，请重试" }
            }
          }
        },
        subtitle = "",
        continueWithoutPinText = "先不用",
      )
    }
  }
}
