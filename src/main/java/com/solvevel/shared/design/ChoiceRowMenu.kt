/*
 * Draws a settings row with a label, the current choice and a down arrow, and opens a dropdown of
 * choices when the row is tapped. The open state lives in the caller's MutableState: a tap sets it
 * true, and a dismissal or a pick sets it false. A pick plays a TAP haptic, which vibrates only
 * when the haptic setting is on, then passes the chosen value to onPick.
 */
package com.solvevel.shared.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * cur is only shown as text, while current is compared with option values to choose the
 * highlighted item; maxWidth places the menu, so maxWidth 300.dp with menuWidth 120.dp gives an x
 * offset of 180.dp.
 */
@Composable
private fun BoxWithConstraintsScope.ChoiceRowMenu(
    menuWidth: Dp,
    expanded: MutableState<Boolean>,
    label: String, cur: String,
    options: List<Pair<String, Int>>, onPick: (Int) -> Unit, current: Int,
) {
    // The row fills the whole box and takes the tap without a ripple, so a tap anywhere on it
    // opens the menu.
    Row(
        Modifier.fillMaxSize().clickableNoRipple(
            onClick = { expanded.value = true }
        ),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 gives the label the spare width, which pushes the value and the arrow to the
        // right edge.
        Text(label, color = AppC.textSecondary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(cur, color = AppC.accent, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        Icon(AppIcons.keyboardArrowDown, null, Modifier.size(20.dp), tint = AppC.textFaint2)
    }
    // The menu is right-aligned with the row.
    DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false },
        Modifier.width(menuWidth), offset = DpOffset(maxWidth - menuWidth, 0.dp)) {
        // Any option whose value equals current is drawn in the accent color, so with duplicate
        // values each match is highlighted.
        options.forEach { (l, v) ->
            DropdownMenuItem(
                text = {
                    // Center each label within its own option cell.
                    Text(l, Modifier.fillMaxWidth(), color = if (v == current) AppC.accent else AppC.textFaint,
                        fontSize = 14.sp, textAlign = TextAlign.Center)
                },
                onClick = { haptic(HapticKind.TAP); onPick(v); expanded.value = false },
            )
        }
    }
}
