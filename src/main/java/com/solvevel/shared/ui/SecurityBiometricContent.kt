/*
 * Renders the biometric unlock settings block: a toggle, then up to four status lines under it.
 * Turning the toggle on first checks biometricAvailable, then runs inside securityPageGuard and
 * asks requestBiometric to verify before it sets biometricEnabled. Turning it off clears the
 * setting with no verification. The caller owns all the state holders: bioBusy marks an open
 * system prompt, bioErr holds the last failure message, and bioNudge is incremented when the user
 * tries to enable an unavailable sensor.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.util.flushUiState

@Composable
internal fun ColumnScope.SecurityBiometricContent(
    bioNudgeAnim: Animatable<Float, AnimationVector1D>,
    bioErr: MutableState<String>,
    bioNudge: MutableState<Int>,
    bioBusy: MutableState<Boolean>,
    pending: MutableState<(() -> Unit)?>,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        val bioLabel = if (platformLabel == "Windows") "Windows Hello" else "指纹解锁"
        // Keyed only on bioLabel, so the callback is rebuilt just when the label changes; it reads
        // the state holders' values at call time.
        val onBioToggle: (Boolean) -> Unit = remember(bioLabel) {
            { on: Boolean ->
                bioErr.value = ""
                // An unavailable sensor never reaches the prompt; bumping the counter is the only
                // effect, besides the error already being cleared above.
                if (on && !biometricAvailable()) {
                    bioNudge.value++
                } else {
                    securityPageGuard(pending) {
                        if (!on) SettingsStore.update { it.biometricEnabled = false }
                        else {
                            // Set before the request so the waiting line shows while the prompt is
                            // open; both callbacks reset it and call flushUiState.
                            bioBusy.value = true
                            requestBiometric("验证以开启" + bioLabel,
                                onSuccess = {
                                    SettingsStore.update { it.biometricEnabled = true }
                                    bioBusy.value = false
                                    flushUiState()
                                },
                                onFail = { e ->
                                    bioErr.value = e
                                    bioBusy.value = false
                                    flushUiState()
                                },
                            )
                        }
                    }
                }
            }
        }
        ToggleRow(
            bioLabel,
            SettingsStore.current.biometricEnabled,
            onToggle = onBioToggle,
        )
        if (!biometricAvailable()) {
            val problem = biometricProblem()
            // bioNudgeAnim.value picks the shade: 0 gives orange, 1 gives the danger color, and
            // 0.5 gives a midpoint between them.
            val warnColor =
                lerp(AppC.orange, AppC.danger, bioNudgeAnim.value)
            Text(
                problem,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                fontSize = 12.sp,
                color = warnColor,
                lineHeight = 17.sp,
            )
        }
        if (bioBusy.value) {
            Text(
                "正在等系统验证…（$bioLabel）",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                fontSize = 12.sp,
                color = AppC.accent,
            )
        }
        if (bioErr.value.isNotEmpty()) {
            Text(
                bioErr.value,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                fontSize = 12.sp,
                color = AppC.danger,
                lineHeight = 17.sp,
            )
        }
        // Enabled alone is not enough: without a cached key in AppState, quick unlock stays off
        // until one password unlock.
        if (SettingsStore.current.biometricEnabled &&
            !AppState.quickUnlockAvailable
        ) {
            Text(
                "本机还没有缓存库密钥：用账户密码解锁一次即可生效。",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                fontSize = 12.sp,
                color = AppC.orange,
                lineHeight = 17.sp,
            )
        }
    }
}
