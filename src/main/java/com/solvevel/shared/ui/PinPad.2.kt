package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons

/**
 * Keys and the blank bottom-left slot share this size, which keeps the columns lined up.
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
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Splits the digits into rows of three: 1–3, 4–6 and 7–9.
        val rows = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9").chunked(3)
        for (row in rows) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                for (s in row) {
                    // onDigit receives the key label as a one-character string.
                    PinKey(label = s, enabled = enabled, onClick = { onDigit(s) })
                }
            }
            // A gap follows every row, including the last, so the bottom row gets the same 14dp
            // gap as the rows above it.
            Spacer(Modifier.height(14.dp))
        }
        // 底列：空 / 0 / 退格
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // An empty spacer the same size as a key fills the first slot, so 0 sits under the
            // middle column and backspace under the right one.
            Spacer(Modifier.size(PIN_KEY_SIZE))
            PinKey(label = "0", enabled = enabled, onClick = { onDigit("0") })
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
    PinKeySurface(enabled = enabled, onClick = onClick) {
        Text(
            label,
            color = if (enabled) AppC.textPrimary else AppC.textDisabled,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun PinKeySurface(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Clipping comes before the background, border and clickable, so the fill and press feedback
    // stay inside the circle.
    Box(
        modifier = Modifier
            .size(PIN_KEY_SIZE)
            .clip(CircleShape)
            .background(
                if (enabled) Brush.linearGradient(listOf(AppC.glassFill, AppC.bg2))
                else Brush.linearGradient(listOf(AppC.bg3, AppC.bg3))
            )
            .border(
                1.dp,
                if (enabled) AppC.glassBorder else AppC.hairline,
                CircleShape
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}
