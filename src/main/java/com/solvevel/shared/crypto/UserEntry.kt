package com.solvevel.shared.crypto

// One wrap entry: type, optional id and ephemeral public key, IV and wrapped bytes.
class UserEntry(
    private val type: Int,
    private val id: String?,
    private val ephPub: ByteArray?,
    private val iv: ByteArray,
    private val wrapped: ByteArray,
) {
    /**
     * Getters return stored references; only id and ephPub may be null.
     */
    fun getType(): Int = type
    fun getId(): String? = id
    fun getEphPub(): ByteArray? = ephPub
    fun getIv(): ByteArray = iv
    fun getWrapped(): ByteArray = wrapped
}
