/*
 * Adapts WebDavBox to ItemBox, forwarding each call with its optional cfg triple. putManifest
 * encrypts the manifest with the session key and skips the PUT when the stored copy matches.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.decryptItem
import com.solvevel.shared.crypto.encryptItem
import com.solvevel.shared.state.AppState
import java.io.IOException

/** WebDAV 的 ItemBox；迁移探针可传 cfg，默认走 WebDavBox 单例 cfg */
class WebDavItemBox(private val cfg: Triple<String, String, String>? = null) : ItemBox {
    override val name: String = "WebDAV 网盘"
    override val pullEveryMs: Long = 180 * 1000L
    /**
     * A supplied cfg counts as configured without checking the shared WebDAV settings.
     */
    override val isConfigured: Boolean get() = cfg != null || WebDavBox.isConfigured()
    override fun list(dir: String): List<String> = WebDavBox.list(dir, cfg)
    @Throws(IOException::class)
    override fun get(path: String): String? = WebDavBox.get(path, cfg)
    @Throws(IOException::class)
    override fun put(path: String, body: String): Boolean = WebDavBox.put(path, body, cfg)
    override fun del(path: String) { WebDavBox.delete(path, cfg) }
    @Throws(IOException::class)
    override fun putManifest(json: String): Boolean {
        // 设备清单内容与上次一致时不发 PUT
        val vk = AppState.session?.vk ?: return false
        val path = "$DIR_DEVICES/${DeviceIdentity.deviceId()}.pm"
        // A fetch error or an absent file leaves prev null, so the manifest is uploaded.
        val prev = runCatching { get(path) }.getOrNull()?.let { decryptItem(vk, it) }
        if (prev == json) return false
        return put(path, encryptItem(vk, json))
    }
}
