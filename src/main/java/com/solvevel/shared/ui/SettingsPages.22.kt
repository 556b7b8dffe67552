package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.currentPlatformCode
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.sync.SyncManager

@Composable
fun AccountUsersPage() {
    // Holds the device id waiting for kick confirmation; null means no dialog is shown.
    val kickTarget = remember { mutableStateOf<String?>(null) }
    // "改名"对话框可见性。
    val editName = remember { mutableStateOf(false) }
    // 进账户页即同步一次(已解锁、开启自动同步且已配置时)。
    LaunchedEffect(Unit) {
        // Unit key means this runs once each time the page enters composition, not on every
        // recomposition.
        if (AppState.status == AppStatus.UNLOCKED
            && SyncManager.autoSyncEnabled() && SyncManager.anyConfigured()) {
            SyncManager.syncNow(true, false)
        }
    }
    val myId = DeviceIdentity.deviceId()
    val all = AppState.profileDevices
    val myRec = all.firstOrNull { it.deviceId == myId }
    // Splitting by deviceId keeps this device out of the kickable list; its own row is drawn even
    // when myRec is null.
    val others = all.filter { it.deviceId != myId }
    // 本机行显示名:优先用户设的设备名(SettingsStore.deviceName)→ 设备记录里的名字(myRec.name)→「本机」。
    val localName = SettingsStore.current.deviceName.ifBlank { myRec?.name ?: "" }
        .ifBlank { "本机" }

    // 本机置顶(特殊徽章 + 不提供踢出 + 可改名)。
    PmGroup(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(localName + "（本机）", fontSize = 15.sp, color = AppC.textPrimary,
                        fontWeight = FontWeight.Medium)
                    Text(deviceIdLine(myId, currentPlatformCode()),
                        fontSize = 11.sp, color = AppC.textFaint)
                    // A missing record or a zero timestamp hides the joined line.
                    val ms = myRec?.addedAt ?: 0L
                    if (ms > 0L) {
                        Text("加入于 " + formatAgo(ms), fontSize = 11.sp, color = AppC.textFaint)
                    }
                }
                Text("改名", fontSize = 13.sp, color = AppC.accent,
                    modifier = Modifier.clickableNoRippleLocal {
                        editName.value = true
                    }.padding(8.dp))
            }
        }
    }

    // 其他设备(可踢出)。
    for (d in others) {
        PmGroup(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(d.name.ifBlank { "未命名设备" }, fontSize = 15.sp,
                        color = AppC.textPrimary, fontWeight = FontWeight.Medium)
                    // 其他设备用记录里的平台(otherDevicePlatform);本机行用 currentPlatformCode()。
                    Text(deviceIdLine(d.deviceId, otherDevicePlatform(d)),
                        fontSize = 11.sp, color = AppC.textFaint)
                    if (d.addedAt > 0L) {
                        Text("加入于 " + formatAgo(d.addedAt), fontSize = 11.sp,
                            color = AppC.textFaint)
                    }
                }
                Text("踢出", fontSize = 13.sp, color = AppC.danger,
                    modifier = Modifier.clickableNoRippleLocal {
                        kickTarget.value = d.deviceId
                    }.padding(8.dp))
            }
        }
    }

    // 踢出确认。
    val kickId = kickTarget.value
    if (kickId != null) {
        // The record can be missing if the device list changed after the tap, so the title falls
        // back to a generic name.
        val rec = all.firstOrNull { it.deviceId == kickId }
        // The error text is keyed to kickId, so choosing another device starts with an empty
        // message instead of the previous failure. kickDevice writes into err, which keeps a
        // failed kick visible inside the still-open dialog.
        val err = remember(kickId) { mutableStateOf("") }
        val kickName = rec?.name?.takeIf { it.isNotBlank() } ?: "这台设备"
        PmDialog(
            title = "踢出${kickName}？",
            onCancel = { kickTarget.value = null },
            confirmText = "踢出",
            destructive = true,
            onConfirm = { kickDevice(kickId, kickTarget, err) },
            content = {
                Column {
                    if (err.value.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(err.value, fontSize = 12.sp, color = AppC.danger)
                    }
                }
            },
        )
    }

    // 改名对话框(重命名本机)。
    if (editName.value) {
        // This state is created inside the if, so it is dropped when the dialog closes. Each
        // reopening starts again from the stored device name, not from the localName fallback, so
        // a blank name opens as a blank field.
        val nameDraft = remember { mutableStateOf(SettingsStore.current.deviceName) }
        PmDialog(
            title = "本机设备名",
            onCancel = { editName.value = false },
            confirmText = "保存",
            onConfirm = {
                AppState.renameThisDevice(nameDraft.value)
                editName.value = false
            },
            content = {
                Column {
                    // The keyboard Done action saves exactly like the confirm button.
                    PmField(
                        value = nameDraft.value,
                        onValueChange = { nameDraft.value = it },
                        kind = FieldKind.TEXT,
                        onDone = {
                            AppState.renameThisDevice(nameDraft.value)
                            editName.value = false
                        },
                    )
                }
            },
        )
    }
}
