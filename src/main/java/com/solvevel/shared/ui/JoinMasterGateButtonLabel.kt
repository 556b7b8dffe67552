/*
 * Draws the content of a button in a row. While busy, it shows a 15dp spinner tinted to stand out
 * on the accent fill, then an 8dp gap, and then the same fixed label.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.readableOn

@Composable
internal fun RowScope.JoinMasterGateButtonLabel(busy: Boolean) {
    // The spinner and gap appear only while busy. The text never changes, unlike the reauth
    // button's label.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(15.dp),
            color = readableOn(AppC.accentFill),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
    }
    Text("验证并继续", fontSize = 14.sp)
}
