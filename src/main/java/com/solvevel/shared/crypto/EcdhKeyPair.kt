package com.solvevel.shared.crypto

/** ECDH 密钥对。 */
class EcdhKeyPair(val publicKey: ByteArray, val privateKey: ByteArray)
