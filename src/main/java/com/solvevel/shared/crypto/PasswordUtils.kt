/*
 * Scores password strength from an entropy estimate plus checks for a small common-password list,
 * runs of consecutive character codes and a repeated prefix, and builds an account policy on that
 * score. passwordStrength runs the list and pattern checks before passwordEntropy, and
 * passwordPolicyError adds length and character-class rules on top.
 */
package com.solvevel.shared.crypto

// ─────────────────────────────────────────────────────────────────────────────
// Password utilities
// ─────────────────────────────────────────────────────────────────────────────

// Compact blocklist of well-known passwords
val COMMON_PASSWORDS = listOf(
    "password", "123456", "123456789", "qwerty", "12345678", "111111",
    "1234567890", "abc123", "1234567", "password1", "iloveyou", "000000",
    "admin", "letmein", "welcome", "monkey", "dragon", "sunshine",
    "princess", "football", "qwertyuiop",
)

/**
 * Estimate password entropy in bits.
 * base = len × log2(charset); −60% for regular-difference patterns.
 */
fun passwordEntropy(pw: String): Double {
    if (pw.isEmpty()) return 0.0

    // Charset size
    var cs = 0
    if (pw.any { it.isLowerCase() }) cs += 26
    if (pw.any { it.isUpperCase() }) cs += 26
    if (pw.any { it.isDigit() }) cs += 10
    if (pw.any { !it.isLetterOrDigit() }) cs += 25

    // A non-empty password can still have cs 0, for example letters with no case, so each char
    // then counts as one bit.
    var entropy = pw.length * if (cs > 0) log2(cs) else 1.0

    // Penalise regular-diff patterns
    if (pw.length >= 6) {
        var regular = true
        for (i in pw.indices) {
            // indexOf returns the first occurrence, so repeated chars are compared at their first
            // position; for "abcdef", 'a' is 97, and each char satisfies (97 + i) % 6 == code % 6,
            // so it counts as regular.
            if ((pw[0].code + pw.indexOf(pw[i])) % pw.length != pw[i].code % pw.length) {
                regular = false; break
            }
        }
        if (regular) entropy *= 0.4
    }
    return entropy
}

private fun log2(x: Int): Double = kotlin.math.ln(x.toDouble()) / kotlin.math.ln(2.0)

/**
 * Password strength tier.
 *   WEAK   < 36 bits
 *   FAIR   36–59 bits
 *   GOOD   60–99 bits
 *   STRONG ≥ 100 bits
 */
fun passwordStrength(pw: String, commonWords: List<String> = COMMON_PASSWORDS): Strength {
    if (pw.isEmpty()) return Strength.WEAK
    val lower = pw.lowercase()
    // Words longer than 3 match only the whole password, and words longer than 5 also match as a
    // substring: "mypassword1" contains "password" and is WEAK, while "admin" must match exactly.
    if (commonWords.any { it.length > 3 && (lower == it || (it.length > 5 && lower.contains(it))) })
        return Strength.WEAK
    if (isSequential(pw) || isRepeated(pw)) return Strength.WEAK

    val e = passwordEntropy(pw)
    return when {
        e < 36  -> Strength.WEAK
        e < 60  -> Strength.FAIR
        e < 100 -> Strength.GOOD
        else    -> Strength.STRONG
    }
}

// 账户密码策略：至少 8 位、至少 3 类字符，且强度 = passwordStrength ≥ GOOD（entropy ≥ 60 bits）。
fun passwordMeetsPolicy(pw: String): Boolean = passwordPolicyError(pw) == null
fun passwordPolicyError(pw: String): String? {
    if (pw.length < 8) return "账户密码至少 8 位"
    val classCount = listOf(
        pw.any { it.isLowerCase() },
        pw.any { it.isUpperCase() },
        pw.any { it.isDigit() },
        pw.any { !it.isLetterOrDigit() },
    ).count { it }
    if (classCount < 3) return "账户密码要混用大小写、数字、符号里的至少 3 类"
    // Enum comparison uses declaration order, so this holds only while GOOD is declared after WEAK
    // and FAIR.
    if (passwordStrength(pw) < Strength.GOOD) return "账户密码强度不够：至少要达到「良好」"
    return null
}

private fun isSequential(pw: String): Boolean {
    if (pw.length < 4) return false
    var asc = 0; var desc = 0
    for (i in 1 until pw.length) {
        when (pw[i].code - pw[i - 1].code) {
            1  -> asc++
            -1 -> desc++
        }
    }
    // One step may break the run: length 6 needs 4 of its 5 steps to be +1 or to be −1.
    return asc >= pw.length - 2 || desc >= pw.length - 2
}

private fun isRepeated(pw: String): Boolean {
    if (pw.length < 4) return false
    for (n in 1..pw.length / 2) {
        val u = pw.substring(0, n)
        // Repeats the prefix and pads with a partial copy; for "ababa" with n=2 this gives "abab"
        // + "a", which matches.
        val rep = u.repeat(pw.length / n) + if (pw.length % n == 0) "" else u.substring(0, pw.length % n)
        if (pw == rep) return true
    }
    return false
}
