package com.solvevel.shared.crypto

/**
 * The unlocked state. Carries everything needed to re-seal the body under the same VK without
 * asking for the master password again.
 */
class VaultSession(
    vk: ByteArray,
    val kekSpec: KekSpec,
    salt: ByteArray,
    entries: List<KeyringEntry>,
    /**
     * The password-derived KEK, if the caller kept one; null otherwise.
     */
    val passwordKek: ByteArray? = null,
) {
    /**
     * Copied so that a caller zeroing its own array does not clear the session key.
     */
    val vk: ByteArray = vk.copyOf() // defensive copy
    val salt: ByteArray = salt
    val entries: List<KeyringEntry> = entries
}
