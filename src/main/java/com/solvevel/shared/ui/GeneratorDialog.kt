/*
 * Shows a dialog that generates a password from adjustable options and hands the chosen one to
 * onUse. Each option is remembered Compose state, and the password is remembered under all of them
 * plus a counter. Changing any option, or bumping the counter, regenerates the password, while
 * other recompositions keep the same string.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.crypto.PasswordGenerator
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.readableOn

/** 开关（跟随 accent） */
@Composable
internal fun GeneratorDialogSwitch(
    kv: Triple<String, Boolean, (Boolean) -> Unit>,
) {
    // Only the checked colours are overridden: the track takes the accent fill, and the thumb
    // takes a colour from readableOn so it stands out against that track. The label in kv.first is
    // not used here.
    Switch(
        checked = kv.second,
        onCheckedChange = kv.third,
        colors = SwitchDefaults.colors(
            checkedThumbColor = readableOn(AppC.accentFill),
            checkedTrackColor = AppC.accentFill,
        ),
    )
}

/** 生成密码：长度与字符类可调，改了选项或点「换一个」就重新生成；「使用」填回密码框。 */
@Composable
internal fun GeneratorDialog(onUse: (String) -> Unit, onDismiss: () -> Unit) {
    var length by remember { mutableIntStateOf(16) }
    var lower by remember { mutableStateOf(true) }
    var upper by remember { mutableStateOf(true) }
    var digits by remember { mutableStateOf(true) }
    var symbols by remember { mutableStateOf(true) }
    var avoid by remember { mutableStateOf(false) }
    // seq has no meaning of its own: incrementing it from 换一个 only changes a key of the remember
    // below, which forces a new password with the same options.
    var seq by remember { mutableIntStateOf(0) }
    // The keys are every argument passed to generate plus seq; if an option were left out, the
    // shown password would stay stale after that option changed.
    val pw = remember(length, lower, upper, digits, symbols, avoid, seq) {
        PasswordGenerator.generate(length, lower, upper, digits, symbols, avoid)
    }
    PmDialog(
        title = "生成密码",
        onDismiss = onDismiss,
        confirmText = "使用",
        confirmEnabled = pw.isNotEmpty(),
        onConfirm = { onUse(pw) },
    ) {
        Column {
            Text(pw, color = AppC.textPrimary, fontSize = 18.sp, fontFamily = FontFamily.Monospace)
            StrengthBar(pw)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("长度 $length", color = AppC.textSecondary, fontSize = 14.sp, modifier = Modifier.width(72.dp))
                // A range of 8 to 32 with 23 steps gives 25 positions, one for each whole number,
                // so toInt turns a snapped value such as 17.0 into exactly 17.
                Slider(
                    value = length.toFloat(),
                    onValueChange = { length = it.toInt() },
                    valueRange = 8f..32f,
                    steps = 23,
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(thumbColor = AppC.accentFill, activeTrackColor = AppC.accentFill),
                )
            }
            // Each triple pairs a label with the current state and a setter for it; the switch
            // calls the setter, and the state change triggers regeneration.
            listOf(
                Triple("小写字母", lower) { v: Boolean -> lower = v },
                Triple("大写字母", upper) { v: Boolean -> upper = v },
                Triple("数字", digits) { v: Boolean -> digits = v },
                Triple("符号", symbols) { v: Boolean -> symbols = v },
                Triple("避开易混淆字符", avoid) { v: Boolean -> avoid = v },
            ).forEach { kv ->
                Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(kv.first, color = AppC.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    GeneratorDialogSwitch(kv)
                }
            }
            // The padding before clickableNoRipple sits outside the tap area, while the vertical
            // padding after it enlarges the tappable region around the text.
            Text("换一个", color = AppC.accent, fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp).clickableNoRipple { seq++ }.padding(vertical = 6.dp))
        }
    }
}
