/*
 * Hashes item ids and seals item JSON under the same key vk. encryptItem and decryptItem share one
 * layout: a 4-byte magic, a 12-byte IV, then GCM ciphertext with its tag, all in base64.
 */
package com.solvevel.shared.crypto

private const val ITEM_IV_LEN = 12
private const val ITEM_MAGIC = "PMI1"
private const val NAME_HASH_BYTES = 16
private const val NAME_PREFIX = "pmitem1|"
private val HEX = "0123456789abcdef".toCharArray()

// 项 key 哈希:HMAC-SHA256(vk,"pmitem1|"+iid) 取前 16 字节 → hex(32)。不漏原 id。
fun itemIdHash(vk: ByteArray, id: String): String {
    val mac = hmacSha256(vk, (NAME_PREFIX + id).encodeToByteArray())
    val sb = StringBuilder(NAME_HASH_BYTES * 2)
    for (i in 0 until NAME_HASH_BYTES) {
        val b = mac[i].toInt()
        // The high nibble is masked to 0..255 first, so negative bytes still map to two hex
        // digits.
        sb.append(HEX[(b and 0xff) ushr 4]).append(HEX[b and 0xf])
    }
    return sb.toString()
}

// 单条目密文格式:b64("PMI1" + IV12 + AES-GCM(vk,itemPlainJson))。解密验 magic + AEAD。
fun encryptItem(vk: ByteArray, json: String): String {
    val iv = randomBytes(ITEM_IV_LEN)
    val ct = aesGcmEncrypt(vk, iv, json.encodeToByteArray())
    // The layout is magic at bytes 0..3, the IV at 4..15, and the ciphertext from 16 on.
    val out = ByteArray(ct.size + ITEM_MAGIC.length + ITEM_IV_LEN)
    var pos = 0
    for (c in ITEM_MAGIC) out[pos++] = c.code.toByte()
    iv.copyInto(out, pos)
    ct.copyInto(out, pos + ITEM_IV_LEN)
    return b64Encode(out)
}

/** 逆 [encryptItem]。base64 无效、长度不足、magic 不符或解密失败均返回 null。 */
fun decryptItem(vk: ByteArray, blob: String): String? {
    val raw = b64Decode(blob.trim()) ?: return null
    if (raw.size < 33) return null                               // magic(4)+IV(12)+tag(16) 之外至少 1 字节
    for (i in ITEM_MAGIC.indices) {
        if (raw[i] != ITEM_MAGIC[i].code.toByte()) return null
    }
    // Bytes 4..15 are the IV and the remainder is passed as ciphertext plus tag.
    val pt = aesGcmDecrypt(vk, raw.copyOfRange(4, 16), raw.copyOfRange(16, raw.size)) ?: return null
    val s = pt.decodeToString()
    // Only the byte copy is cleared, and the returned String keeps the plaintext.
    pt.fill(0)
    return s
}
