package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.EntryRow
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.getCardShape
import com.solvevel.shared.design.haptic
import com.solvevel.shared.design.readableOn

// About screen: app info rows, the donation dialog and the repository link.
@Composable
fun AboutPage() {
    // Both states are remembered across recompositions; note starts empty, so no message line
    // shows until the GitHub row is tapped.
    var showDonate by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    PmGroup(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text("PasswordManager", fontSize = 18.sp, modifier = Modifier.padding(16.dp))
    }
    Spacer(Modifier.height(12.dp))
    PmGroup(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            InfoRow("版本", "v1.0.0")
            ThinDivider()
            InfoRow("系统", platformLabel)
            ThinDivider()
            InfoRow("字体", "MiSans")
            ThinDivider()
            EntryRow("赞赏", onClick = { showDonate = true })
            ThinDivider()
            // The label and the click handler test the same blank check, so the row's text always
            // matches what a tap does.
            EntryRow("GitHub", if ("https://code.example/sample-dev/PasswordManager".isBlank()) "待补充" else "打开仓库") {
                if ("https://code.example/sample-dev/PasswordManager".isBlank()) {
                    note = "仓库地址还没填上，后续版本开放入口"
                } else if (!openExternalUrl("https://code.example/sample-dev/PasswordManager")) {
                    note = "系统里没有能打开链接的程序"
                }
            }
        }
    }
    // An empty note renders nothing, leaving no blank gap above the footer.
    if (note.isNotEmpty()) {
        Text(note, color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(start = 6.dp, top = 10.dp))
    }
    Text(
        "Powered by sample-dev",
        color = AppC.textDisabled,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    )
    if (showDonate) {
        // Tapping outside does not close this dialog; it closes only through onDismiss or the "好的"
        // button.
        PmDialog(
            title = "赞赏",
            onDismiss = { showDonate = false },
            dismissOnClickOutside = false
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The white 220dp box with 10dp padding leaves a 200dp square (220 − 2 × 10) for
                // the image, on a white backing whatever the theme.
                Box(
                    Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    RewardImage(Modifier.fillMaxSize())
                }
                Spacer(Modifier.height(10.dp))
                Text("微信扫一扫，赞赏作者。", color = AppC.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Saving keeps the dialog open; only the confirm button clears showDonate.
                    TextButton(onClick = {
                        haptic(HapticKind.TAP)
                        saveRewardImageToGallery()
                    }) { Text("保存到相册", color = AppC.accent) }
                    Spacer(Modifier.width(8.dp))
                    // The text color comes from readableOn(accentFill), so it follows the fill
                    // color.
                    Button(
                        onClick = {
                            haptic(HapticKind.TAP)
                            showDonate = false
                        },
                        shape = getCardShape(),
                        colors = ButtonDefaults.buttonColors(containerColor = AppC.accentFill, contentColor = readableOn(AppC.accentFill))
                    ) { Text("好的") }
                }
            }
        }
    }
}
