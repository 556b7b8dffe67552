package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.DEFAULT_THEME
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.hexOf
import com.solvevel.shared.design.parseHexColor

@Composable
fun ColorPickerDialog(onDismiss: () -> Unit, onPick: (Color) -> Unit) {
    // Opaque ARGB presets (alpha byte FF), converted to Long for Color's ARGB constructor.
    val presets = listOf(0xFF29B6F6UL, 0xFF3498DBUL, 0xFF1ABC9CUL, 0xFF27AE60UL, 0xFF8E44ADUL,
        0xFFE74C3CUL, 0xFFE67E22UL, 0xFFF0AD4EUL, 0xFF607D8BUL, 0xFF2C3E50UL).map { Color(it.toLong()) }
    // Starts from the current theme colour. It is remembered so typed text survives recomposition,
    // and it only takes effect on confirm.
    var hex by remember { mutableStateOf(hexOf(AppC.themeColor)) }
    PmDialog(title = "选择主题色", onDismiss = onDismiss, confirmText = "确定", dismissText = "默认", onConfirm = {
        // An unparsable entry falls back to the default theme colour
        onPick(parseHexColor(hex) ?: DEFAULT_THEME)
    }) {
        Column {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (color in presets) {
                    // Tapping a swatch picks its colour at once, ignoring whatever is typed in the
                    // hex field and skipping the confirm button.
                    Box(
                        Modifier.size(32.dp).clip(CircleShape).background(color)
                            .clickableNoRippleLocal { onPick(color) }
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            FieldLabel("或输入 #RRGGBB")
            // Each edit replaces hex as raw text; nothing is parsed until confirm.
            PmField(hex, { hex = it }, "#29B6F6", FieldKind.RAW)
        }
    }
}
