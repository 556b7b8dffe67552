package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.design.PmDialog
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore

/** 设置 → 修改账户名。 */
@Composable
fun AccountNameDialog(onDone: () -> Unit) {
    var draft by remember { mutableStateOf(SettingsStore.current.accountName) }
    fun save() {
        // Both stores get the same trimmed text, keeping account name and display name equal.
        SettingsStore.update { it.accountName = draft.trim() }
        // 同步更新 profileDisplayName
        AppState.setProfileDisplayName(draft.trim())
        onDone()
    }
    // Confirm and keyboard action share save(), so either path trims, stores and closes.
    PmDialog("修改账户名", onDone, "保存", onConfirm = { save() }) {
        Column {
            PmField(
                draft,
                { draft = it },
                "账户名",
                FieldKind.TEXT,
                onImeAction = { save() },
            )
        }
    }
}

/** 设备区条目数：本机不在 profileDevices 中时另算一条。 */
internal fun deviceEntryCount(): Int {
    val myDev = DeviceIdentity.deviceId()
    val devices = AppState.profileDevices
    // Counts one extra entry when this device's id is absent, e.g. 3 listed, none matching → 4.
    return devices.size + if (devices.none { it.deviceId == myDev }) 1 else 0
}
