package com.solvevel.shared.crypto

/**
 * One keyring entry of a vault file.
 * - [ephPub]: ephemeral public key, null when the entry type has none.
 * - [iv], [wrapped]: IV and ciphertext of the wrapped key.
 */
class KeyringEntry(
    val type: Int,
    val id: String?,
    val ephPub: ByteArray?,
    val iv: ByteArray,
    val wrapped: ByteArray,
)
