package com.solvevel.shared.crypto

// One wrap entry: type, optional id and ephemeral public key, IV and wrapped bytes.
class UserEntry(
    val type: Int,
    val id: String?,
    val ephPub: ByteArray?,
    val iv: ByteArray,
    val wrapped: ByteArray,
)
