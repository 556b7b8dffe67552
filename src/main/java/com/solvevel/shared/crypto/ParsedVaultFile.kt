package com.solvevel.shared.crypto

/** Result of parsing a vault-file envelope. */
class ParsedVaultFile(
    val kekSpec: KekSpec,             // KD parameters used (a property of this file, not of the caller)
    val salt: ByteArray,
    val entries: List<KeyringEntry>,
    val bodyIv: ByteArray,
    val body: ByteArray,
)
