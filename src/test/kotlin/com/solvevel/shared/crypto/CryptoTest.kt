/*
 * Tests the crypto layer directly, without Android UI: vault.pm and user.pmu files are built,
 * parsed and opened with each kind of key, and tampered or truncated input must be rejected
 * quietly. PIN wrapping, TOTP codes against the RFC 6238 vectors, and the password generator's
 * class rules are checked on their own. A shared low-cost Argon2id spec and one master password
 * serve every file test.
 */
package com.solvevel.shared.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The crypto layer as the app uses it: vault.pm, user.pmu, PIN wrap, TOTP, generator. */
class CryptoTest {
    /**
     * The low Argon2id cost (1024 KB, one iteration, one lane) keeps the repeated key derivations
     * quick.
     */
    private val spec = KekSpec.Argon2id(memoryKb = 1024, iterations = 1, parallelism = 1)
    private val master = "Correct-Horse-7"

    @Test
    fun vaultFileOpensWithItsMasterOnly() {
        val vk = randomBytes(32)
        val salt = randomBytes(16)
        val (iv, body) = encryptBody("""{"items":[]}""", vk)
        // The keyring has two entries, one wrapped by the master password and one by a fresh
        // device public key.
        val blob = buildVaultFile(spec, salt, listOf(passwordEntry(vk, master, salt, spec), deviceEntry(vk, "dev-1", generateEcdhKeyPair().publicKey)), iv, body)
        val parsed = parseVaultFile(blob)!!
        assertArrayEquals(vk, unwrapVkWithMaster(parsed, master))
        assertEquals("""{"items":[]}""", decryptBody(parsed, vk))
        // A password differing in one character must give null, not a wrong key.
        assertNull(unwrapVkWithMaster(parsed, "Correct-Horse-8"))
        // Cut anywhere (inside a keyring entry too): a null or a parse, never a throw.
        val raw = b64Decode(blob)!!
        // Every truncation from 50 bytes up to one short of the full length is parsed. Any
        // exception fails the test; a null or a parse passes.
        for (n in 50 until raw.size) parseVaultFile(b64Encode(raw.copyOf(n)))
    }

    @Test
    fun userFileOpensWithPasswordDeviceAndRecoveryAndIsSigned() {
        val device = generateEcdhKeyPair()
        // The user file is built from a device key pair, so both the device and its signature can
        // be checked.
        val created = createUserFile(master, "Alice", "12345678", "dev-1", "Pixel", device.publicKey, device.privateKey, spec)
        val parsed = parseUserFile(created.blob)!!
        assertEquals("Alice", openUserWithMaster(parsed, master)!!.profile.displayName)
        assertNull(openUserWithMaster(parsed, "wrong-password"))
        assertArrayEquals(created.session.vk, openUserWithDevice(parsed, "dev-1", device.privateKey)!!.vk)
        // The same device id with a different private key must not open the file.
        assertNull(openUserWithDevice(parsed, "dev-1", generateEcdhKeyPair().privateKey))
        val code = pepperToCode(created.session.pepper!!)
        // The recovery code is 13 groups joined by '-'.
        assertEquals(13, code.split('-').size)
        // The lowercased code still decodes to the pepper that opens the file.
        assertArrayEquals(created.session.vk, openUserWithRecovery(parsed, codeToPepper(code.lowercase())!!)!!.vk)
        assertTrue(verifyUserFileWriter(parsed, device.publicKey))
        // A signature check with an unrelated public key must fail.
        assertFalse(verifyUserFileWriter(parsed, generateEcdhKeyPair().publicKey))

        val raw = b64Decode(created.blob)!!
        // Flips the lowest bit of the middle byte; either parsing rejects it or the signature no
        // longer verifies.
        raw[raw.size / 2] = (raw[raw.size / 2].toInt() xor 1).toByte()
        val tampered = parseUserFile(b64Encode(raw))
        assertTrue(tampered == null || !verifyUserFileWriter(tampered, device.publicKey))
    }

    @Test
    fun pinWrappedKeyOpensWithTheRightPinOnly() {
        val vk = randomBytes(32)
        val (salt, wrapped) = PinUnlock.wrap("246810", vk)
        assertArrayEquals(vk, PinUnlock.unwrap("246810", salt, wrapped))
        assertNull(PinUnlock.unwrap("246811", salt, wrapped))
        // A PIN containing a non-digit is refused with a pair of empty strings instead of a wrap.
        assertEquals("" to "", PinUnlock.wrap("12a456", vk))
    }

    @Test
    fun totpMatchesRfc6238Vectors() {
        // Repeats the ASCII digits 1 to 0 up to len bytes, the RFC 6238 seeds, and passes them
        // through pepperToCode to make the secret string.
        fun secret(len: Int) = pepperToCode(ByteArray(len) { "1234567890"[it % 10].code.toByte() })
        val cases = mapOf(
            TotpAlgorithm.SHA1 to (secret(20) to listOf("94287082", "07081804", "65353130")),
            TotpAlgorithm.SHA256 to (secret(32) to listOf("46119246", "68084774", "77737706")),
            TotpAlgorithm.SHA512 to (secret(64) to listOf("90693936", "25091201", "47863826")),
        )
        for ((alg, v) in cases) {
            val cfg = TotpConfig(v.first, alg, digits = 8, period = 30)
            // The vector times 59, 1111111109 and 20000000000 seconds are multiplied by 1000,
            // because totpCode takes milliseconds.
            assertEquals(v.second, listOf(59L, 1111111109L, 20000000000L).map { totpCode(cfg, it * 1000) })
        }
        // At 59000 ms, 1000 ms remain to the 60 s boundary, which fits a 30 s step.
        assertEquals(1000L, totpRemainingMs(TotpConfig("GEZDGNBV"), 59_000))
        // An invalid secret makes totpCode return null rather than throw.
        assertNull(totpCode(TotpConfig("not base32!")))
    }

    @Test
    fun generatorHonoursItsClassRules() {
        // The output is random, so the rules are checked over 20 draws.
        repeat(20) {
            val pw = PasswordGenerator.generate(length = 12)
            assertEquals(12, pw.length)
            assertTrue(pw.any { it.isLowerCase() } && pw.any { it.isUpperCase() } && pw.any { it.isDigit() } &&
                pw.any { it in PasswordGenerator.SYMBOLS })
            assertTrue(PasswordGenerator.generate(30, avoidAmbiguous = true).all { it in PasswordGenerator.AMBIGUITY_FREE })
        }
        // Only lower case and digits stay on, and the result is 2 characters; a length below the
        // number of enabled classes is raised to fit one of each.
        assertEquals(2, PasswordGenerator.generate(length = 1, upper = false, symbols = false).length)
        assertTrue(PasswordGenerator.generate(8, lower = false, upper = false, symbols = false).all { it.isDigit() })
        // With all four classes off, there are no characters to choose from and the result is
        // empty.
        assertEquals("", PasswordGenerator.generate(8, false, false, false, false))
    }
}
