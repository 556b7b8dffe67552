package com.solvevel.shared.crypto

import com.solvevel.shared.util.nowMillis

// RFC 6238 TOTP: RFC 4648 base32 secret → code (defaults: 30-second period,
// SHA-1, 6 digits). Computes codes and parses otpauth:// and bare-base32 inputs.

private val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

fun normalizeBase32(raw: String): String? {
    // Strips spaces, dashes and '=' padding, so grouped input like "jbsw y3dp" becomes "JBSWY3DP".
    val s = raw.trim().uppercase().replace(" ", "").replace("-", "").replace("=", "")
    if (s.isEmpty()) return null
    for (ch in s) if (ch !in B32) return null
    return s
}

fun base32Decode(raw: String): ByteArray? {
    val s = normalizeBase32(raw) ?: return null
    // Each character carries 5 bits, so 16 characters give 10 bytes; leftover bits short of a full
    // byte are dropped.
    val out = ByteArray(s.length * 5 / 8)
    var bits = 0L; var n = 0; var o = 0
    for (ch in s) {
        val v = B32.indexOf(ch).toLong()
        bits = (bits shl 5) or v
        n += 5
        // Once 8 or more bits are pending, the top 8 are emitted and n keeps the count of unused
        // low bits.
        if (n >= 8) { n -= 8; out[o++] = ((bits ushr n) and 0xff).toByte() }
    }
    // A single character gives only 5 bits and no byte, so it counts as invalid.
    if (o == 0) return null
    return out.copyOf(o)
}

// Current code for [cfg] at [epochMs] (default now). null if cfg.secret is not
// valid base32.
fun totpCode(cfg: TotpConfig, epochMs: Long = nowMillis()): String? {
    val key = base32Decode(cfg.secret) ?: return null
    // For example, epochMs 59_000 with period 30 gives step 1; a period below 1 is treated as 1 so
    // the division never hits zero.
    val step = (epochMs / 1000L) / cfg.period.coerceAtLeast(1)
    val msg = ByteArray(8)
    var s = step
    for (i in 7 downTo 0) { msg[i] = (s and 0xff).toByte(); s = s ushr 8 }
    val h = when (cfg.algorithm) {
        TotpAlgorithm.SHA1 -> hmacSha1(key, msg)
        TotpAlgorithm.SHA256 -> hmacSha256(key, msg)
        TotpAlgorithm.SHA512 -> hmacSha512(key, msg)
    }
    // The low nibble of the last hash byte picks a 4-byte window, and masking its top bit keeps
    // the 31-bit value non-negative.
    val offset = h[h.size - 1].toInt() and 0xf
    val bin = ((h[offset].toInt() and 0x7f) shl 24) or
        ((h[offset + 1].toInt() and 0xff) shl 16) or
        ((h[offset + 2].toInt() and 0xff) shl 8) or
        (h[offset + 3].toInt() and 0xff)
    // Digits outside 6..10 are clamped; 6 digits gives modulus 1_000_000, and short results are
    // left-padded with zeros.
    val digits = cfg.digits.coerceIn(6, 10)
    var mod = 1L
    repeat(digits) { mod *= 10 }
    return (bin % mod).toString().padStart(digits, '0')
}

// ms until the current code rotates (for the countdown).
fun totpRemainingMs(cfg: TotpConfig, epochMs: Long = nowMillis()): Long {
    val period = cfg.period.coerceAtLeast(1) * 1000L
    val elapsed = epochMs % period
    // At an exact boundary this returns a full period, not 0; for example, period 30 at 65_000 ms
    // leaves 25_000.
    return if (elapsed == 0L) period else period - elapsed
}

// Parse otpauth://totp/ISSUER:ACCOUNT?secret=..&issuer=..&algorithm=..&digits=..&period=..
// Only `totp` is accepted.
fun parseOtpAuthUri(raw: String): OtpAuth? {
    val trimmed = raw.trim()
    if (!trimmed.startsWith("otpauth://", ignoreCase = true)) return null
    val body = trimmed.substring("otpauth://".length)
    val pathPart = body.substringBefore('#')
    val type = pathPart.substringBefore('/').lowercase()
    if (type != "totp") return null
    val rest = pathPart.substringAfter('/', "")
    val labelRaw = rest.substringBefore('?')
    val queryRaw = rest.substringAfter('?', "")
    val q = HashMap<String, String>()
    for (pair in queryRaw.split('&')) {
        if (pair.isEmpty()) continue
        val key = pair.substringBefore('=').lowercase()
        if (key.isEmpty()) continue
        // Keys are lowercased and a repeated key keeps its last value.
        q[key] = pair.substringAfter('=', "")
    }
    val secret = normalizeBase32(pctDecode(q["secret"] ?: return null)) ?: return null
    if (base32Decode(secret) == null) return null
    val label = pctDecode(labelRaw)
    val qIssuer = q["issuer"]?.let { pctDecode(it).trim() }?.takeIf { it.isNotEmpty() }
    val issuer: String
    val account: String
    // An issuer query parameter beats the label prefix; the account is then whatever follows the
    // first ':'.
    if (qIssuer != null) {
        issuer = qIssuer
        account = if (label.contains(':')) label.substringAfter(':') else label
    } else if (label.contains(':')) {
        issuer = label.substringBefore(':').trim()
        account = label.substringAfter(':')
    } else {
        issuer = ""
        account = label
    }
    // Missing, non-numeric or out-of-range values fall back to 6 digits and a 30-second period.
    val digits = q["digits"]?.trim()?.toIntOrNull()?.takeIf { it in 6..10 } ?: 6
    val period = q["period"]?.trim()?.toIntOrNull()?.takeIf { it in 1..3600 } ?: 30
    // Dashes are removed, so "sha-256" matches; anything unrecognised or absent means SHA1.
    val algorithm = when (q["algorithm"]?.uppercase()?.replace("-", "")) {
        "SHA256" -> TotpAlgorithm.SHA256
        "SHA512" -> TotpAlgorithm.SHA512
        else -> TotpAlgorithm.SHA1
    }
    return OtpAuth(issuer, account.trim(), TotpConfig(secret, algorithm, digits, period))
}

private fun pctDecode(s: String): String {
    if (!s.contains('%')) return s
    val bytes = ArrayList<Byte>(s.length)
    var i = 0
    while (i < s.length) {
        val c = s[i]
        // Escapes without two valid hex characters are copied literally; all bytes are decoded
        // together as UTF-8 at the end.
        if (c == '%' && i + 2 < s.length) {
            val v = s.substring(i + 1, i + 3).toIntOrNull(16)
            if (v != null) { bytes.add(v.toByte()); i += 3; continue }
        }
        bytes.addAll(c.toString().encodeToByteArray().toList())
        i++
    }
    return bytes.toByteArray().decodeToString()
}
