/*
 * Signs encrypted blobs into JSON envelopes for upload, and parses and verifies them on pull.
 * Building and checking both rebuild the same pipe-joined payload, so its field order must match
 * on both sides.
 */
@file:JvmName("SyncEnvelopeKt")

package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.b64Decode
import com.solvevel.shared.crypto.b64Encode
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.TrustStore
import com.solvevel.shared.util.nowMillis
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets envelopes with extra fields still parse, and encodeDefaults keeps v in
 * the output.
 */
private val envelopeJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

private fun payload(rev: Long, blob: String, device: String, name: String, ts: Long): ByteArray =
    "2|$device|$name|$rev|$ts|$blob".encodeToByteArray()

/** 用本机私钥把加密 blob 包进签名信封 */
fun buildSignedEnvelope(blob: String, rev: Long): String {
    val device = DeviceIdentity.deviceId()
    // A blank device name falls back to a placeholder, and that placeholder is what gets signed.
    val name = SettingsStore.current.deviceName.ifBlank { "未命名设备" }
    val ts = nowMillis()
    val sig = b64Encode(DeviceIdentity.sign(payload(rev, blob, device, name, ts)))
    return envelopeJson.encodeToString(
        SyncEnvelope.serializer(),
        SyncEnvelope(v = 2, device = device, name = name, rev = rev, ts = ts, sig = sig, blob = blob),
    )
}

/** 解析 + 验签。非信封返回 NotEnvelope。 */
fun parseAndVerifyEnvelope(text: String): EnvelopeCheck {
    // Any decode failure is reported as NotEnvelope instead of being thrown.
    val env = try {
        envelopeJson.decodeFromString(SyncEnvelope.serializer(), text)
    } catch (e: Exception) {
        return EnvelopeCheck.NotEnvelope
    }
    if (env.blob.isBlank() || env.device.isBlank()) return EnvelopeCheck.NotEnvelope
    // Envelopes from this device verify with its own public key. Others need a trusted key, or the
    // result is Untrusted with the sender's id and name.
    val pub = if (env.device == DeviceIdentity.deviceId()) DeviceIdentity.publicKey()
    else TrustStore.publicKeyOf(env.device) ?: return EnvelopeCheck.Untrusted(env.device, env.name)
    val sig = b64Decode(env.sig) ?: return EnvelopeCheck.BadSignature
    val ok = DeviceIdentity.verify(pub, payload(env.rev, env.blob, env.device, env.name, env.ts), sig)
    return if (ok) EnvelopeCheck.Ok(env) else EnvelopeCheck.BadSignature
}
