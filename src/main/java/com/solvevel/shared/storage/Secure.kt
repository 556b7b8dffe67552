/*
 * Names the entries of the secure store. The SecureStore functions pass each one through
 * DataDir.scoped before use, so the stored entry name can differ from these constants.
 */
package com.solvevel.shared.storage

// Well-known secure-store keys.
object Secure {
    const val KEY_PENDING_RECOVERY = "pending_recovery"
    const val KEY_PIN_SALT = "pin_salt"
    const val KEY_PIN_WRAPPED = "pin_wrapped"
    const val KEY_PEPPER = "user_pepper"
    const val KEY_VAULT_KEY = "vault_key"
    // Device-identity keypair.
    const val KEY_DEVICE_PRIV = "device_priv"
    const val KEY_DEVICE_PUB = "device_pub"
    const val KEY_PIN_LEN = "pin_len"
    const val KEY_WEBDAV_PASS = "webdav_pass"
}
