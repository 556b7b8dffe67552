/*
 * Extracts a PRK with HMAC, then chains 32-byte HMAC blocks until length bytes are filled.
 */
package com.solvevel.shared.crypto

/**
 * HKDF(RFC 5869)over HMAC-SHA256。
 * salt 为空时用 32 字节全零。
 */
fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
    val prk = hmacSha256(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
    val out = ByteArray(length)
    var prev = ByteArray(0)
    var written = 0
    var i = 1
    while (written < length) {
        prev = hmacSha256(prk, prev + info + i.toByte())
        // For length 40 this takes two blocks, keeping all 32 bytes of the first and 8 of the
        // second.
        val take = minOf(prev.size, length - written)
        prev.copyInto(out, written, 0, take)
        written += take
        i++
    }
    return out
}
