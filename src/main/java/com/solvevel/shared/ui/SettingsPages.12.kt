package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.SectionLabel
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.ToggleRow
import com.solvevel.shared.design.hexOf
import com.solvevel.shared.state.SettingsStore

// ── Appearance ──
@Composable
fun AppearancePage() {
    var showPicker by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        SectionLabel("深色模式")
        PmGroup(Modifier.fillMaxWidth()) {
            PageOptionRows(AppDarkMode.values().map {
                // Each option is marked selected by matching its raw value against the stored
                // darkMode; a tap saves the value first and then applies it.
                PageOption(it.title, { SettingsStore.update { s -> s.darkMode = it.raw }; applyDarkMode(AppDarkMode.raw(it.raw)) }, SettingsStore.current.darkMode == it.raw)
            })
        }
        // The backdrop choices appear only where mica is supported or the platform label is
        // exactly "Android".
        if (micaSupported || platformLabel == "Android") {
            Spacer(Modifier.height(14.dp)); SectionLabel("背景效果")
            PmGroup(Modifier.fillMaxWidth()) {
                PageOptionRows(AppBackdrop.values().map {
                    PageOption(it.title, { SettingsStore.update { s -> s.backdrop = it.raw }; applyBackdrop(AppBackdrop.raw(it.raw)) }, SettingsStore.current.backdrop == it.raw)
                })
            }
        }
        Spacer(Modifier.height(14.dp)); SectionLabel("主题色")
        PmGroup(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                ToggleRow("自定义主题色", SettingsStore.current.themeCustom, onChange = {
                    SettingsStore.update { s -> s.themeCustom = it }; AppC.themeCustom = it
                })
                // The colour row exists only while custom theme colour is on.
                if (SettingsStore.current.themeCustom) {
                    ThinDivider()
                    Row(Modifier.fillMaxWidth().height(52.dp).clickableNoRippleLocal { showPicker = true }, verticalAlignment = Alignment.CenterVertically) {
                        Text("主题色", Modifier.weight(1f), color = AppC.textSecondary, fontSize = 15.sp)
                        Box(Modifier.size(26.dp).clip(CircleShape).background(AppC.themeColor))
                        Spacer(Modifier.width(8.dp))
                        Text(hexOf(AppC.themeColor), color = AppC.textFaint, fontSize = 12.sp)
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Column; both dismissing and picking clear showPicker.
    if (showPicker) ColorPickerDialog({ showPicker = false }, {
        // The colour is stored as its hex string, while AppC keeps the colour itself.
        SettingsStore.update { s -> s.themeColor = hexOf(it) }; AppC.themeColor = it; showPicker = false
    })
}

// ── Haptic ──
@Composable
fun HapticSettingsPage() {
    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Haptic.enabled is set before click(), so the confirming click already runs under the
            // newly chosen setting.
            ToggleRow("启用触感反馈", SettingsStore.current.hapticEffects, onChange = {
                SettingsStore.update { s -> s.hapticEffects = it }; Haptic.enabled = it; Haptic.click()
            })
        }
    }
}
