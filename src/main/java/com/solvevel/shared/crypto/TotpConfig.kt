package com.solvevel.shared.crypto

import kotlinx.serialization.Serializable

/**
 * TOTP 参数（默认 SHA1 / 6 位 / 30 秒）。
 */
@Serializable
data class TotpConfig(
    val secret: String,
    val algorithm: TotpAlgorithm = TotpAlgorithm.SHA1,
    val digits: Int = 6,
    val period: Int = 30,
)
