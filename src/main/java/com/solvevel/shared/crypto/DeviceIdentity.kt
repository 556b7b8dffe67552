package com.solvevel.shared.crypto

/**
 * 设备身份加密原语(纯函数,不绑定任何持久化格式)。
 *
 * ECIES:「封向设备公钥 / 用设备私钥开封」两端。密钥协商走 [generateEcdhKeyPair]/[ecdhSharedSecret],
 * 再用 HKDF-SHA256 把共享密钥收成 AES key;KDF info 固定 "pm-ecies",两端用同一套原语,确保可互解。
 */

/** 把 [data] 封向 [recipientPublicKey]:生成一次性密钥对,ECDH 出共享密钥,HKDF-SHA256 成 AES key。 */
fun sealToPublicKey(data: ByteArray, recipientPublicKey: ByteArray): Sealed {
    // Both ends must use the empty salt, the "pm-ecies" info and 32 bytes. Any mismatch derives a
    // different key, and openSealed then returns null.
    val eph = generateEcdhKeyPair()                              // 每次 seal 一对新的一次性密钥
    val shared = ecdhSharedSecret(eph.privateKey, recipientPublicKey)
    val key = hkdfSha256(shared, byteArrayOf(), "pm-ecies".encodeToByteArray(), 32)
    val iv = randomBytes(12)
    val ct = aesGcmEncrypt(key, iv, data)
    key.fill(0)                                                  // 用毕即清
    return Sealed(eph.publicKey, iv, ct)
}

/** 用 [myPrivateKey] 开封 [sealed]:逆 [sealToPublicKey]。解密失败时返回 null。 */
fun openSealed(sealed: Sealed, myPrivateKey: ByteArray): ByteArray? {
    // The sender's one-time public key travels in Sealed, so the private key here recomputes the
    // same shared secret.
    val shared = ecdhSharedSecret(myPrivateKey, sealed.ephPublicKey)
    val key = hkdfSha256(shared, byteArrayOf(), "pm-ecies".encodeToByteArray(), 32)
    val pt = aesGcmDecrypt(key, sealed.iv, sealed.ciphertext)
    key.fill(0)
    return pt
}
