package com.solvevel.shared.crypto

/**
 * PIN 快捷解锁：用 PIN 派生的 kek 封装/解封同一把 vk。
 *
 * 原理：
 *   vk ──AES-GCM(kekPin)──▶ wrappedVk
 *   kekPin = Argon2id(PIN, pinSalt, PIN 参数档)
 *
 * PIN 用较快的 Argon2id 参数档（32MB/3 次）。
 *
 * 注意：vk 变了时须重新 wrap，否则 PIN 解开的是旧 vk。
 */
object PinUnlock {

    /**
     * Parameters are not saved with the output, so changing them makes every existing wrappedVk
     * fail to unwrap.
     */
    private val SPEC = KekSpec.Argon2id(32_768, 3, 1)   // PIN 快档 32MB/t3
    const val MIN_LEN = 6
    const val MAX_LEN = 16
    const val DEFAULT_LEN = 6
    const val MAX_FAIL = 5          // 连续失败次数上限

    /** PIN 格式校验：6–16 位纯数字 */
    fun looksLikePin(pin: String): Boolean =
        pin.length in MIN_LEN..MAX_LEN && pin.all { it in '0'..'9' }

    /**
     * 用 PIN 封装 vk。返回 (pinSaltB64, wrappedVkB64)；PIN 格式不对时返回 ("", "")。
     * wrappedVkB64 = iv(12) || AES-GCM ciphertext+tag。
     */
    fun wrap(pin: String, vk: ByteArray): Pair<String, String> {
        if (!looksLikePin(pin)) return "" to ""
        // Fresh salt and IV on each wrap, so the same PIN and vk give different output.
        val salt = randomBytes(16)
        val kek = deriveKek(pin, salt, SPEC)
        val iv = randomBytes(12)
        val ct = aesGcmEncrypt(kek, iv, vk)
        val saltB64 = b64Encode(salt)
        val wrappedB64 = b64Encode(iv + ct)
        kek.fill(0)
        return saltB64 to wrappedB64
    }

    /**
     * 用 PIN 解封 vk。PIN 格式不对、Base64 无法解码或数据过短 → 返回 null；
     * 否则返回 aesGcmDecrypt 的结果。派生出的 kek 用后清零。
     */
    fun unwrap(pin: String, saltB64: String, wrappedB64: String): ByteArray? {
        if (!looksLikePin(pin)) return null
        val salt = b64Decode(saltB64) ?: return null
        val wrapped = b64Decode(wrappedB64) ?: return null
        // The first 12 bytes are the IV written by wrap; at 12 bytes or fewer no ciphertext
        // remains.
        if (wrapped.size <= 12) return null
        val kek = deriveKek(pin, salt, SPEC)
        return try {
            aesGcmDecrypt(kek, wrapped.copyOfRange(0, 12), wrapped.copyOfRange(12, wrapped.size))
        } finally {
            kek.fill(0)
        }
    }
}
