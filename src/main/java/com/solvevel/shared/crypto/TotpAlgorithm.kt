package com.solvevel.shared.crypto

import kotlinx.serialization.Serializable

/** TOTP 使用的哈希算法。 */
@Serializable
enum class TotpAlgorithm { SHA1, SHA256, SHA512 }
