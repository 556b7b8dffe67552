package com.solvevel.shared.state

import androidx.compose.runtime.mutableStateOf
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.UserDeviceRec
import com.solvevel.shared.crypto.b64Decode
import com.solvevel.shared.crypto.b64Encode
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.trustFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.nowMillis

/** Trusted-device store persisted to the trust file. */
object TrustStore {
    private val currentState =
        mutableStateOf<List<TrustedDevice>>(emptyList())
    private fun path(): String = trustFilePath()

    var current: List<TrustedDevice>
        get() = currentState.value
        private set(value) {
            currentState.value = value
        }

    fun load() {
        // A missing file or corrupt JSON yields an empty trusted list.
        current = readText(path())
            ?.let {
                try {
                    jsonCodec.decodeFromString(TrustFile.serializer(), it).devices
                } catch (_: Exception) { emptyList() }
            }
            ?: emptyList()
    }

    private fun persist() {
        writeText(path(), jsonCodec.encodeToString(TrustFile.serializer(), TrustFile(current)))
    }

    /** Persist the list and flush UI state. */
    private fun changed() {
        persist()
        flushUiState()
    }

    /**
     * Re-adding a known deviceId replaces the old entry and moves it to the end, keeping ids
     * unique.
     */
    fun add(device: TrustedDevice) { current = current.filter { it.deviceId != device.deviceId } + device; changed() }
    fun remove(deviceId: String) { current = current.filterNot { it.deviceId == deviceId }; changed() }
    fun clear() { current = emptyList(); changed() }

    /** Stamp the last-sync time onto the trusted-list entry for [deviceId]. */
    fun markSynced(deviceId: String) {
        // An unknown deviceId leaves entries unchanged, but the list is still persisted.
        current = current.map {
            if (it.deviceId == deviceId) it.copy(lastSyncAt = nowMillis()) else it
        }
        changed()
    }

    fun find(deviceId: String): TrustedDevice? = current.firstOrNull { it.deviceId == deviceId }
    /**
     * Null when deviceId has no entry in the list.
     */
    fun publicKeyOf(deviceId: String): ByteArray? = find(deviceId)?.publicKey?.let { b64Decode(it) }
    /**
     * This device always counts as trusted, even with no entry in the list.
     */
    fun isTrusted(deviceId: String): Boolean = deviceId == DeviceIdentity.deviceId() || find(deviceId) != null

    /** Build a trusted-device record; a blank [name] falls back to the first 6 characters of [id]. */
    fun toDevice(id: String, name: String, publicKey: ByteArray): TrustedDevice = TrustedDevice(
        deviceId = id,
        name = name.ifBlank { id.take(6) },
        publicKey = b64Encode(publicKey),
        pairedAt = nowMillis(),
    )

    /**
     * Replace the trusted list with the profile's devices, keeping the known platform
     * of an entry when the profile has none.
     */
    fun syncFromProfile(devices: List<UserDeviceRec>) {
        // Index the old list before it is replaced; only platform is carried over.
        val known = current.associateBy { it.deviceId }
        // Devices absent from the profile are dropped, and the new list follows profile order.
        current = devices.map { d ->
            TrustedDevice(
                deviceId = d.deviceId,
                name = d.name,
                publicKey = d.pubKey,
                pairedAt = d.addedAt,
                platform = d.platform.ifEmpty { known[d.deviceId]?.platform ?: "" },
            )
        }
        changed()
    }
}
