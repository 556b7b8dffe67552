package com.solvevel.shared.crypto

/** Result of parsing a user-file envelope.
 *  - [signature]  signature over [signedBytes].
 */
class ParsedUserFile(
    val userId: String,
    val rev: Long,
    val updatedAt: Long,
    val writerDeviceId: String,
    val kekSpec: KekSpec,             // KD parameters
    val salt: ByteArray,
    val entries: List<UserEntry>,
    val bodyIv: ByteArray,
    val body: ByteArray,
    val signature: ByteArray,
    val signedBytes: ByteArray,
)
