package com.solvevel.shared.crypto

/**
 * 封装产物。
 */
class Sealed(
    val ephPublicKey: ByteArray,   // 本次封装的临时公钥
    val iv: ByteArray,             // AES-GCM nonce
    val ciphertext: ByteArray,     // 密文
)
