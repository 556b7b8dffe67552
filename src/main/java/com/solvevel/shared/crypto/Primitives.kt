package com.solvevel.shared.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 加密原语：随机数、Base64、AES-256-GCM、HMAC、Argon2id、EC P-256（ECDH 与 ECDSA 共用一把设备密钥）。
 * 公钥为 X.509 SPKI 编码，私钥为 PKCS#8 编码。
 */

private val rng = SecureRandom()

fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

fun b64Encode(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

/** 标准 Base64 解码；输入不合法时返回 null。 */
fun b64Decode(s: String): ByteArray? = try { Base64.getDecoder().decode(s.trim()) } catch (_: IllegalArgumentException) { null }

/** AES-256-GCM，12 字节 IV，128 位 tag 附在密文后。 */
fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
    Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        doFinal(plain)
    }

/** 解密失败（tag 不符、密钥错）时返回 null。 */
fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, ct: ByteArray): ByteArray? = try {
    Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        doFinal(ct)
    }
} catch (_: Exception) { null }

private fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance(alg).run { init(SecretKeySpec(key, alg)); doFinal(data) }

fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA1", key, data)
fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA256", key, data)
fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA512", key, data)

/** Argon2id v1.3，口令按 UTF-8 取字节。 */
fun argon2id(password: String, salt: ByteArray, memoryKb: Int, iterations: Int, parallelism: Int, outLen: Int): ByteArray {
    val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
        .withVersion(Argon2Parameters.ARGON2_VERSION_13)
        .withSalt(salt).withMemoryAsKB(memoryKb).withIterations(iterations).withParallelism(parallelism)
        .build()
    val out = ByteArray(outLen)
    Argon2BytesGenerator().apply { init(params) }.generateBytes(password.encodeToByteArray(), out)
    return out
}

fun generateEcdhKeyPair(): EcdhKeyPair {
    val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), rng) }.generateKeyPair()
    return EcdhKeyPair(kp.public.encoded, kp.private.encoded)
}

private fun ecPublic(b: ByteArray) = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b))
private fun ecPrivate(b: ByteArray) = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(b))

fun ecdhSharedSecret(privateKey: ByteArray, publicKey: ByteArray): ByteArray =
    KeyAgreement.getInstance("ECDH").run {
        init(ecPrivate(privateKey))
        doPhase(ecPublic(publicKey), true)
        generateSecret()
    }

/** SHA256withECDSA，DER 编码签名。 */
fun ecdsaSign(privateKey: ByteArray, data: ByteArray): ByteArray =
    Signature.getInstance("SHA256withECDSA").run { initSign(ecPrivate(privateKey)); update(data); sign() }

/** 公钥或签名格式不对也按验签失败处理。 */
fun ecdsaVerify(publicKey: ByteArray, data: ByteArray, sig: ByteArray): Boolean = try {
    Signature.getInstance("SHA256withECDSA").run { initVerify(ecPublic(publicKey)); update(data); verify(sig) }
} catch (_: Exception) { false }
