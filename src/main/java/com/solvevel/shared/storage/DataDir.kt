package com.solvevel.shared.storage

/**
 * The active account for data paths.
 * vault/user/settings/account/trusted/purged live in the active account's folder
 * (accounts/<code>/) when a code is set; otherwise in the root.
 */
object DataDir {
    /**
     * Data paths and scoped keys read this value each time they are built.
     */
    var accountCode: String? = null

    /** Keys get the active account's prefix; device keys, and any key while no account is set, stay unchanged. */
    fun scoped(key: String): String {
        val acc = accountCode ?: return key
        // Device keys are shared by all accounts, so they never get the prefix.
        if (key == Secure.KEY_DEVICE_PRIV || key == Secure.KEY_DEVICE_PUB) return key
        // Example: code "7" and key "pin" give "acc_7_pin".
        return "acc_${acc}_$key"
    }
}
