package com.solvevel.shared.crypto

// ── otpauth:// URI 解析结果 ──────────────────────────────────────────────────

data class OtpAuth(
    val issuer: String,
    val account: String,
    val config: TotpConfig
)
