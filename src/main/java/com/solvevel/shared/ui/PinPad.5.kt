package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.readableOn

/**
 * PIN entry and confirmation fields for the desktop layout. Input is reduced to
 * ASCII digits and capped at 16 characters.
 */
@Composable
internal fun DesktopPinFields(state: PinFlowState, onComplete: () -> Unit) {
    // Each field has its own visibility flag, so revealing one does not reveal the other; both
    // reset to hidden when this composable leaves the composition.
    var vP by remember { mutableStateOf(false) }
    var vC by remember { mutableStateOf(false) }

    // Keeps only the characters '0'..'9' and truncates to [max].
    fun digitsOnly(max: Int, s: String): String = s.filter { it in '0'..'9' }.take(max)

    // The column fills the available width but never grows past 320dp.
    Column(
        Modifier.widthIn(max = 320.dp).fillMaxWidth(),
    ) {
        FieldLabel("PIN 码")
        // Every edit is filtered before it is stored, so pasting "12 34-56" stores "123456".
        SecretField(
            value = state.typed,
            onValueChange = { state.pin = digitsOnly(16, it) },
            placeholder = "6-16 位数字",
            visible = vP, onToggleVisibility = { vP = !vP },
            autoFocus = true,
        )
        FieldLabel("确认 PIN")
        // Only this field wires the IME Done action to onComplete.
        SecretField(
            value = state.typedConfirm,
            onValueChange = { state.confirm = digitsOnly(16, it) },
            visible = vC, onToggleVisibility = { vC = !vC },
            onImeDone = onComplete,
        )
    }
}

/**
 * Confirm button for the desktop keypad. It uses the accent colour and reacts to
 * clicks only while [enabled]; otherwise it is drawn in the divider colour.
 */
@Composable
private fun PinConfirmButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill is rounded; padding comes after the click modifier
    // so the padded area is clickable too.
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (enabled) AppC.accentFill else AppC.divider)
            .then(if (enabled) Modifier.clickableNoRippleLocal { onClick() } else Modifier)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            color = if (enabled) readableOn(AppC.accentFill) else AppC.textFaint,
        )
    }
}
