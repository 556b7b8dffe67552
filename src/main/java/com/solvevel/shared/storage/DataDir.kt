package com.solvevel.shared.storage

/**
 * Контекст активного аккаунта для путей данных.
 * vault/user/settings/account/trusted/purged лежат в папке активного аккаунта
 * (accounts/<код>/), если код задан; иначе — в корне.
 */
object DataDir {
    /**
     * Data paths and scoped keys read this value each time they are built.
     */
    var accountCode: String? = null

    /** Ключи получают префикс активного аккаунта; ключи устройства и ключи без аккаунта — без изменений. */
    fun scoped(key: String): String {
        val acc = accountCode ?: return key
        // Device keys are shared by all accounts, so they never get the prefix.
        if (key == Secure.KEY_DEVICE_PRIV || key == Secure.KEY_DEVICE_PUB) return key
        // Example: code "7" and key "pin" give "acc_7_pin".
        return "acc_${acc}_$key"
    }
}
