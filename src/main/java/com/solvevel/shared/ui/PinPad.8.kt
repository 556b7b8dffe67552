package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.util.flushUiState

// ──────────────────────────────────────────────
// 生物识别启用弹窗
// ──────────────────────────────────────────────

@Composable
fun BiometricPromptOverlay() {
    // Returning before the remember calls drops errorText and isRequesting whenever the overlay is
    // hidden, so each showing starts with no error and the enable button active.
    if (!AppState.showBiometricPrompt) return

    var errorText by remember { mutableStateOf("") }
    // Guards against a second biometric request while one is pending. It is checked in onClick and
    // also disables the button, and both callbacks reset it.
    var isRequesting by remember { mutableStateOf(false) }
    // The same name fills the request reason and the heading, so the two always match.
    val name = biometricName()

    Scaffold(bottomBar = {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            // errorText is cleared at the start of every attempt, so an old failure message never
            // stays visible during a new request.
            if (errorText.isNotEmpty()) {
                Text(
                    errorText, modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(color = ErrorRed, fontSize = 13.sp),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
            }

            // On success the setting is written before the prompt is dismissed, so the overlay
            // never closes without biometricEnabled being set.
            Button(
                onClick = {
                    if (isRequesting) return@Button
                    isRequesting = true
                    errorText = ""

                    requestBiometric(
                        reason = "验证以开启$name",
                        onSuccess = {
                            // 生物识别验证成功，开启生物识别
                            SettingsStore.update { it.biometricEnabled = true }
                            isRequesting = false
                            AppState.dismissBiometricPrompt()
                            flushUiState()
                        },
                        onFailure = { error ->
                            errorText = error
                            isRequesting = false
                            flushUiState()
                        },
                    )
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !isRequesting,
                colors = ButtonDefaults.buttonColors(PrimaryBlue),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("开启", style = TextStyle(fontWeight = FontWeight.Bold))
            }

            Spacer(Modifier.height(8.dp))

            // Skipping only dismisses the prompt and leaves biometricEnabled unchanged.
            Button(
                onClick = {
                    AppState.dismissBiometricPrompt()
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                colors = ButtonDefaults.buttonColors(PrimaryBlue),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("跳过", style = TextStyle(fontWeight = FontWeight.Bold))
            }
        }
    }) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "是否开启$name？",
                    style = TextStyle(
                        color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "您随时可以在设置中管理此设置",
                    style = TextStyle(color = TextMuted, fontSize = 14.sp),
                )
            }
        }
    }
}
