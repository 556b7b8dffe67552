package com.solvevel.shared.crypto

/** KEK parameters for the password the user entered. */
sealed class KekSpec {
    /** Argon2id password-hashing parameters. */
    data class Argon2id(val memoryKb: Int, val iterations: Int, val parallelism: Int) : KekSpec()

    companion object {
        const val ARGON2_TAG = 1

        /** New-file defaults: 19 MiB, t=2, p=1. */
        val DEFAULT: KekSpec = Argon2id(memoryKb = 19 * 1024, iterations = 2, parallelism = 1)

        /** Map a header KD block to a parameter set. Bounds are the anti-DoS guard: an absurd m
         *  or t in a crafted file would OOM or hang the device on attempted unlock. Any tag/range
         *  outside bounds returns null (file rejected, before the KDF runs).
         *  Memory 1 MiB..4 GiB, t 1..64, p 1..16. */
        fun fromHeader(tag: Int, memoryKb: Int, tCost: Int, pCost: Int): KekSpec? = when (tag) {
            ARGON2_TAG -> {
                // The DEFAULT of 19456 KiB, t=2 and p=1 is inside these bounds, so a file written
                // with DEFAULT always parses back to a non-null spec.
                if (memoryKb in 1024..4194304 && tCost in 1..64 &&
                    pCost in 1..16) Argon2id(memoryKb, tCost, pCost) else null
            }
            else -> null
        }
    }
}
