package com.solvevel.shared.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.haptic
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.RevokeResult
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.util.formatStamp
import com.solvevel.shared.util.nowMillis

private fun exportFileName(fmt: String): String {
    // Spaces become '-' and colons are dropped, so "12:30" turns into "1230" in the file name.
    val stamp = formatStamp(nowMillis()).replace(" ", "-").replace(":", "")
    return "密码管家-$stamp.$fmt"
}

// Clears the message on success, otherwise shows a retry hint.
private fun revokeAccountDevice(
    accountId: String,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Every result other than OK shows the same retry hint. On success the error state is left as
    // it was.
    when (AppState.revokeDevice(accountId)) {
        RevokeResult.OK -> message.value = null
        RevokeResult.FAILED -> error.value = "操作失败，请重试"
        else -> error.value = "操作失败，请重试"
    }
}

// Host of the URL, without IPv6 brackets and port, checked against loopback names.
private fun isLoopbackWebdav(url: String): Boolean {
    val hostPart = url.substringAfter("://", "").substringBefore('/')
    val host =
        if (hostPart.startsWith("[")) hostPart.substringAfter('[').substringBefore(']')
        else hostPart.substringBefore(':')
    val h = host.lowercase()
    // Any 127.* address counts as loopback, not only 127.0.0.1.
    return h == "localhost" || h == "::1" || h.startsWith("127.")
}

@Composable
fun DavFields(url: String, onUrl: (String) -> Unit) {
    // Read from the store once per composition. Later store changes do not refresh this field.
    var user by remember { mutableStateOf(SettingsStore.current.webdavUser) }

    FieldLabel("地址")
    PmField(
        value = url,
        onValueChange = {
            onUrl(it)
            SettingsStore.update { settings -> settings.webdavUrl = it }
        },
        placeholder = "例如 https://dav.jianguoyun.com/dav/",
        kind = FieldKind.RAW,
    )
    if (isLoopbackWebdav(url)) {
        Text(
            "127.0.0.1 只有这台设备自己能访问：另一端要填本机在局域网里的地址（电脑的可在系统网络设置里看到）",
            color = AppC.orange_0d7,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }

    FieldLabel("账号")
    PmField(
        value = user,
        onValueChange = {
            user = it
            SettingsStore.update { settings -> settings.webdavUser = it }
        },
        kind = FieldKind.RAW,
    )

    FieldLabel("密码")
    WebdavPassField(onDone = { SyncManager.syncNow(true) })
}

@Composable
fun WebdavPassField(onDone: (() -> Unit)? = null) {
    // A missing stored password shows as empty. Each keystroke is saved to secure storage at once.
    var pass by remember { mutableStateOf(secureGet("webdav_pass").orEmpty()) }
    var show by remember { mutableStateOf(false) }
    PmField(
        value = pass,
        onValueChange = {
            pass = it
            securePut("webdav_pass", it)
        },
        kind = FieldKind.SECRET,
        visible = show,
        onDone = onDone,
        trailing = {
            TextButton(
                onClick = {
                    haptic(HapticKind.TAP)
                    show = !show
                },
                modifier = Modifier.size(30.dp),
                contentPadding = PaddingValues(0.dp),
            ) { EyeIcon(open = show, color = AppC.textMuted()) }
        },
    )
}
