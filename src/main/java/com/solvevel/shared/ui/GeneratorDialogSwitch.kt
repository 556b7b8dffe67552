package com.solvevel.shared.ui

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.readableOn

/** 开关（跟随 accent） */
@Composable
internal fun GeneratorDialogSwitch(
    kv: Triple<String, Boolean, (Boolean) -> Unit>,
) {
    // The checked thumb uses readableOn(accentFill) so it stays visible against the
    // accent-coloured track.
    Switch(
        checked = kv.second,
        onCheckedChange = kv.third,
        colors = SwitchDefaults.colors(
            checkedThumbColor = readableOn(AppC.accentFill),
            checkedTrackColor = AppC.accentFill,
        ),
    )
}
