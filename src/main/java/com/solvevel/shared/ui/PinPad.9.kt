package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmCard
import com.solvevel.shared.design.readableOn

// Account-password gate screen: top bar, masked password field, error line and submit button.
@Composable
fun JoinMasterGatePage() {
    var master by remember { mutableStateOf("") }
    var showMaster by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // System back is swallowed on this screen.
    SystemBackHandler(true) { }
    fun submit() {
        // Guards against a second attempt from either the keyboard Done action or the button. busy
        // is cleared after both success and failure.
        if (busy) return
        // Clears the previous message so the error line only reflects the latest attempt.
        busy = true; error = ""
        // On success the lock state is reset. On failure only the error text is set, and the
        // entered password stays in the field for a retry.
        Backend.joinWithMaster(master).fold(
            onSuccess = { Backend.resetLock(); },
            onFailure = { error = "主密码错误" },
        )
        busy = false
    }
    fun leave() {
        // Leaving is ignored while an attempt is in progress. Because system back is swallowed,
        // the top-bar action is the only way out of this screen.
        if (busy) return
        Backend.cancelJoin()
    }
    Column(Modifier.fillMaxSize().background(AppC.bg).windowInsetsPadding(WindowInsets.systemBars)) {
        PageTopBar(
            "验证账户密码",
            { leave() },
        )
        Box(Modifier.fillMaxWidth().weight(1f).padding(24.dp), contentAlignment = Alignment.Center) {
            // On wide layouts the card is capped at 420dp and centred. Otherwise it fills the
            // padded width.
            PmCard(Modifier.then(if (LayoutFlags.wide.value) Modifier.widthIn(max = 420.dp) else Modifier).fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Text("验证账户密码", color = AppC.titleDark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("输入账户密码，确认这台设备能用它解锁",
                        color = AppC.textMuted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp))
                    FieldLabel("账户密码")
                    SecretField(master, { master = it },
                        visible = showMaster,
                        onToggleVisible = { showMaster = !showMaster },
                        onDone = { submit() },
                    )
                    if (error.isNotEmpty()) Text(error, color = AppC.danger, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp))
                    // Stays disabled while the field is empty or an attempt is running.
                    Button(
                        onClick = { submit() },
                        enabled = master.isNotEmpty() && !busy,
                        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(AppC.accentFill, readableOn(AppC.accentFill),
                            AppC.divider),
                    ) { joinMasterGatePageButtonLabel(busy) }
                }
            }
        }
    }
}
