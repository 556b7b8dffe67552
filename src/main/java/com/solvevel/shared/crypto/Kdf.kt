/*
 * Derives a 32-byte key-encryption key from the master string with Argon2id. headerTag returns the
 * same tag for every spec passed.
 */
package com.solvevel.shared.crypto

fun deriveKek(master: String, salt: ByteArray, spec: KekSpec): ByteArray = when (spec) {
    is KekSpec.Argon2id -> argon2id(master, salt, spec.memoryKb, spec.iterations,
        spec.parallelism, 32)
}

fun headerTag(spec: KekSpec): Int = KekSpec.ARGON2_TAG
