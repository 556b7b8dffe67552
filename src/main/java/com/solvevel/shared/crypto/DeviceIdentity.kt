package com.solvevel.shared.crypto

import com.solvevel.shared.storage.Secure
import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.storage.securePut
import java.security.MessageDigest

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

/**
 * 本机设备身份:一把长期 EC P-256 密钥对(ECDH 封装与 ECDSA 签名共用),存在安全存储的
 * `device_priv` / `device_pub`(不分账号作用域,本机所有账号共用)。设备 ID 由公钥派生,同一把密钥始终得到同一个 ID。
 */
object DeviceIdentity {

    /** 读出本机密钥对;还没有时生成一对并存进安全存储。 */
    @Synchronized
    fun ensure(): EcdhKeyPair {
        val priv = secureGet(Secure.KEY_DEVICE_PRIV)?.let { b64Decode(it) }
        val pub = secureGet(Secure.KEY_DEVICE_PUB)?.let { b64Decode(it) }
        if (priv != null && pub != null) return EcdhKeyPair(pub, priv)
        val kp = generateEcdhKeyPair()
        securePut(Secure.KEY_DEVICE_PRIV, b64Encode(kp.privateKey))
        securePut(Secure.KEY_DEVICE_PUB, b64Encode(kp.publicKey))
        return kp
    }

    /** 本机公钥(X.509 SPKI)。 */
    fun publicKey(): ByteArray = ensure().publicKey

    /** 本机私钥(PKCS#8)。 */
    fun privateKey(): ByteArray = ensure().privateKey

    /** 设备 ID:公钥 SHA-256 的前 16 字节,hex 32 位。 */
    fun deviceId(): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey()).take(16)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** 用本机私钥签名(ECDSA)。 */
    fun sign(data: ByteArray): ByteArray = ecdsaSign(privateKey(), data)

    /** 用 [pub] 验签。 */
    fun verify(pub: ByteArray, data: ByteArray, sig: ByteArray): Boolean = ecdsaVerify(pub, data, sig)
}
