package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.crypto.UserDeviceRec
import com.solvevel.shared.crypto.platformDisplayName
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.PmInfo
import com.solvevel.shared.design.PmInfoTone
import com.solvevel.shared.design.PmSection
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.TrustStore

@Composable
fun WebDavPage() {
    // Seeded once from the stored URL; later store changes don't reset it while this page stays
    // composed.
    var url by remember { mutableStateOf(SettingsStore.current.webdavUrl) }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // State lives here rather than in DavFields so the plain-HTTP warning below reacts to
            // each edit as it is typed.
            DavFields(url, { v -> url = v })
        }
    }
    // Warn when the configured server is reached over plain HTTP.
    if (url.startsWith("http://")) {
        PmGroup(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        ) {
            PmInfo(
                "Plain HTTP: your Matrix username, password and the minted WebDAV token are sent in cleartext to this server. Use an https:// URL, or only connect over a private/VPN link.",
                tone = PmInfoTone.Warn,
            )
        }
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection { Text("Tip") }
        PmInfo("💡 Pinned certs (HTTPS) survive cert rotation through any CDN/TLS-terminating proxy, as long as your webdav.* origin keeps a stable cert.")
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection {
            Text("Access")
            PmInfo("Use the Open from WebDAV button in the bottom bar as a shortcut to your configured server.")
        }
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection {
            Text("Load from URL")
            PmInfo("Verifies the webdav.* server against the web PKI only, with no pinned certificate. Storage and import only — decrypting still needs the Vault phrase.")
        }
    }

    PmGroup(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    ) {
        PmSection {
            Text("Security")
            PmInfo(
                "PassMuse never stores the server password on this device. Only the long-lived device token minted from it (WebDAV Mint) is kept under local app storage (Android private app data). Logging into a new device will invalidate the tokens of all others logged in the same account — all other devices will need to re-login.",
            )
        }
    }

}

/** Render a paired device as "deviceId · Platform". */
private fun deviceIdLine(deviceId: String, code: String): String {
    // An empty code skips the name lookup. If the lookup yields an empty name, only the id is
    // shown, e.g. ("ab12", "") gives "ab12".
    val platform = if (code.isEmpty()) "" else platformDisplayName(code)
    return if (platform.isEmpty()) deviceId else "$deviceId · $platform"
}

/**
 * The best-known platform code for another device; falls back to the trust store when the
 * record has none.
 */
private fun otherDevicePlatform(d: UserDeviceRec): String = d.platform.ifEmpty {
    // The record's own platform always wins. A device the trust store doesn't know gives "", which
    // deviceIdLine renders as the bare id.
    TrustStore.find(d.deviceId)?.platform ?: ""
}
