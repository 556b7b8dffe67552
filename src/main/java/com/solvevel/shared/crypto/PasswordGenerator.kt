package com.solvevel.shared.crypto

/**
 * 安全密码生成：随机源为 [randomBytes]，不用 kotlin.random（非密码学）。
 *
 * [generate] 保证每个勾选的字符类至少出 1 个，再洗牌——杜绝"虽勾了符号却全字母"。
 * [avoidAmbiguous] 在各类里去掉易混淆字符（0/O、1/l/I 等）。注意：它可能把某一类缩空；
 * 若某类精简后为空则跳过。
 * 长度小于类数时，结果仍含每类 1 个，长度等于类数。
 */
object PasswordGenerator {
    const val LOWER = "abcdefghijklmnopqrstuvwxyz"
    const val UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    const val DIGITS = "0123456789"
    const val SYMBOLS = "!@#$%^&*()-_=+[]{};:,.<>?~"

    // "Avoid similar characters": drops 0/O, 1/l/I, L and most symbols.
    const val AMBIGUITY_FREE = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ23456789!@#$%^&*()"

    /** Generate a [length]-char password. At least one char from each enabled group. */
    fun generate(
        length: Int = 16,
        lower: Boolean = true,
        upper: Boolean = true,
        digits: Boolean = true,
        symbols: Boolean = true,
        avoidAmbiguous: Boolean = false,
    ): String {
        val groups = mutableListOf<String>()
        val all = StringBuilder()
        // A group that the ambiguity filter empties is left out of both the pool and the required
        // groups, so it gets no guaranteed character.
        fun add(g: String, on: Boolean) { if (on) { val s = if (avoidAmbiguous) g.filter { it in AMBIGUITY_FREE } else g; if (s.isNotEmpty()) { all.append(s); groups += s } } }
        add(LOWER, lower); add(UPPER, upper); add(DIGITS, digits); add(SYMBOLS, symbols)
        // With every toggle off this returns an empty string, whatever length asks for.
        if (groups.isEmpty()) return ""
        val pool = all.toString()

        val out = StringBuilder(length)
        groups.forEach { out.append(it[secureIndex(it.length)]) }   // 每类至少 1 个
        // The fill draws from the combined pool, so larger groups weigh more: by default 52 of 88
        // characters are letters.
        while (out.length < length) out.append(pool[secureIndex(pool.length)])
        val a = out.toString().toCharArray()
        // Shuffling is needed because the guaranteed characters sit first, in group order.
        for (i in a.lastIndex downTo 1) { // Fisher-Yates 洗匀
            val j = secureIndex(i + 1)
            val t = a[i]; a[i] = a[j]; a[j] = t
        }
        return a.concatToString()
    }

    /** Cryptographically random index in [0, bound), rejection-sampled to be unbiased.
     *  Source = [randomBytes] — not kotlin.random.        */
    private fun secureIndex(bound: Int): Int {
        if (bound <= 0) return 0
        // Example: for bound 10, limit = 2147483647 - 7 = 2147483640; higher draws are retried, so
        // every residue is equally likely.
        val limit = Int.MAX_VALUE - (Int.MAX_VALUE % bound) // largest multiple of bound not above Int.MAX_VALUE
        while (true) {
            val b = randomBytes(4)
            // The top bit is masked, so v is in 0..Int.MAX_VALUE and never negative.
            val v = ((b[0].toInt() and 0x7F) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
                    ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
            if (v < limit) return v % bound
        }
    }
}
