package com.solvevel.shared.crypto

/**
 * The versioned vault file + multi-key keyring.
 *
 * Layout (binary, then base64):
 *
 *   magic("PMV",0x02) | ver:u32 | [argon2 tail if ver==1: memoryKb:u32 | iterations:u8 | parallelism:u8]
 *   | salt:16 | keyCount:u16
 *   | keys[]:
 *       a password entry : 0x00 | iv(12) | len:u16 | wrapped
 *       a device entry   : 0x01 | idLen:u8 | id | ephLen:u16 | eph | iv(12) | len:u16 | wrapped
 *   | bodyIv(12) | bodyCiphertext
 *
 * A password entry wraps the VK directly with the password-derived KEK (AES-GCM). A device entry's
 * "wrapped" field is a sealed box (see [Sealed], [sealToPublicKey]) whose ephemeral public key is
 * stored alongside it.
 */

const val ENTRY_PASSWORD = 0x00
const val ENTRY_DEVICE = 0x01

// "PMV" + 0x02 — versioned magic.
private val MAGIC_V2: ByteArray = byteArrayOf('P'.code.toByte(), 'M'.code.toByte(), 'V'.code.toByte(), 0x02)

/** Cheap, non-throwing test for the v2 magic prefix. */
fun isVaultV2(blob: String): Boolean {
    val data = b64Decode(blob) ?: return false
    // Requires more than magic, version, salt and keyCount (26 bytes), so at least one byte of
    // keyring follows.
    if (data.size <= 4 + 4 + 16 + 2) return false
    for (i in MAGIC_V2.indices) if (data[i] != MAGIC_V2[i]) return false
    return true
}

/** Parse a v2 versioned vault file, or null on a wrong magic, header or out-of-range length. */
fun parseVaultFile(blob: String): ParsedVaultFile? {
    val data = b64Decode(blob) ?: return null
    // Shorter blobs are rejected before the fixed-offset reads of magic and version.
    if (data.size < 50) return null
    for (i in MAGIC_V2.indices) if (data[i] != MAGIC_V2[i]) return null

    // Big-endian unsigned reads; readShort yields 0..65535.
    fun readInt(p: Int): Int = ((data[p].toInt() and 0xff) shl 24) or
            ((data[p + 1].toInt() and 0xff) shl 16) or
            ((data[p + 2].toInt() and 0xff) shl 8) or
            (data[p + 3].toInt() and 0xff)
    fun readShort(p: Int): Int = ((data[p].toInt() and 0xff) shl 8) or (data[p + 1].toInt() and 0xff)

    val version = readInt(4)

    // Header region (argon2 params for version 1; otherwise no tail) — see KekSpec.fromHeader.
    var offset: Int
    var argonMemKb = 0
    var argonIter = 0
    var argonPar = 0
    // Only version 1 carries the 6-byte argon2 tail (memoryKb u32, iterations u8, parallelism u8);
    // every other version puts the salt at offset 8.
    if (version == 1) {
        if (8 + 6 > data.size) return null
        argonMemKb = readInt(8)
        argonIter = data[12].toInt() and 0xff
        argonPar = data[13].toInt() and 0xff
        offset = 8 + 6
    } else {
        offset = 8
    }
    // Any version or parameter set that fromHeader refuses makes the whole parse null.
    val kekSpec = KekSpec.fromHeader(version, argonMemKb, argonIter, argonPar) ?: return null

    val salt = data.copyOfRange(offset, offset + 16)
    offset += 16
    val keyCount = readShort(offset)
    offset += 2
    // A count of zero or above 64 is rejected, which also bounds the list allocation.
    if (keyCount < 1 || keyCount > 64) return null

    val entries = ArrayList<KeyringEntry>(keyCount)
    repeat(keyCount) {
        if (offset >= data.size) return null
        val type = data[offset++].toInt() and 0xff
        var id: String? = null
        var ephPub: ByteArray? = null
        // Any type byte other than ENTRY_DEVICE is read with the password layout, with no id or
        // ephemeral key.
        if (type == ENTRY_DEVICE) {
            if (offset >= data.size) return null
            val idLen = data[offset++].toInt() and 0xff
            if (offset + idLen + 2 > data.size) return null
            // Decoded as UTF-8; malformed sequences become replacement characters rather than
            // failing the parse.
            id = data.copyOfRange(offset, offset + idLen).decodeToString()
            offset += idLen
            val ephLen = readShort(offset)
            offset += 2
            if (offset + ephLen > data.size) return null
            ephPub = data.copyOfRange(offset, offset + ephLen)
            offset += ephLen
        }
        if (offset + 12 + 2 > data.size) return null
        val iv = data.copyOfRange(offset, offset + 12)
        offset += 12
        val wlen = readShort(offset)
        offset += 2
        if (offset + wlen > data.size) return null
        val wrapped = data.copyOfRange(offset, offset + wlen)
        offset += wlen
        // Entries keep their file order, which the first-match lookups below rely on.
        entries += KeyringEntry(type, id, ephPub, iv, wrapped)
    }

    if (offset + 12 > data.size) return null
    val bodyIv = data.copyOfRange(offset, offset + 12)
    offset += 12
    // The body runs to the end of the data and may be empty.
    val body = data.copyOfRange(offset, data.size) // ciphertext

    return ParsedVaultFile(kekSpec, salt, entries, bodyIv, body)
}

private fun intBytes(v: Int): ByteArray = byteArrayOf(
    (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte()
)

/**
 * Only the low 16 bits are written, so lengths must stay within 0..65535 to parse back.
 */
private fun shortBytes(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())

/** Serialize a v2 file. */
fun buildVaultFile(
    kekSpec: KekSpec,
    salt: ByteArray,
    entries: List<KeyringEntry>,
    bodyIv: ByteArray,
    body: ByteArray,
): String {
    // The parser reads the argon2 tail only when the version is 1, so headerTag and this branch
    // must agree.
    var out = MAGIC_V2 + intBytes(headerTag(kekSpec))
    if (kekSpec is KekSpec.Argon2id) {
        // Iterations and parallelism keep only their low byte (0..255).
        out += intBytes(kekSpec.memoryKb) + byteArrayOf(kekSpec.iterations.toByte(), kekSpec.parallelism.toByte())
    }
    out += salt + shortBytes(entries.size)
    for (e in entries) {
        out += byteArrayOf(e.type.toByte())
        if (e.type == ENTRY_DEVICE) {
            // A null id or ephPub is written as zero-length, so it parses back as "" or an empty
            // array, not null.
            val idBytes = (e.id ?: "").encodeToByteArray()
            val eph = e.ephPub ?: byteArrayOf()
            // The id length is one byte, so ids must encode to at most 255 UTF-8 bytes.
            out += byteArrayOf(idBytes.size.toByte()) + idBytes + shortBytes(eph.size) + eph
        }
        out += e.iv + shortBytes(e.wrapped.size) + e.wrapped
    }
    out += bodyIv + body
    return b64Encode(out)
}

// ---- key transforms (pure; no I/O) ---------------------------------------------------------

/**
 * Wrap the [vk] under a password-derived KEK (derived with [kekSpec]) → a password keyring entry.
 */
fun passwordEntry(vk: ByteArray, master: String, salt: ByteArray, kekSpec: KekSpec): KeyringEntry {
    val kek = deriveKek(master, salt, kekSpec)
    // A fresh random IV for each wrap keeps GCM from reusing an IV under the same KEK.
    val iv = randomBytes(12)
    val wrapped = aesGcmEncrypt(kek, iv, vk) // wrap the VK DIRECTLY (AES-256-GCM)
    kek.fill(0) // zero the password KEK on drop
    return KeyringEntry(ENTRY_PASSWORD, null, null, iv, wrapped)
}

/**
 * Seal the [vk] to a device's public key → a device keyring entry (sealed box).
 */
fun deviceEntry(vk: ByteArray, deviceId: String, devicePublicKey: ByteArray): KeyringEntry {
    val sealed = sealToPublicKey(vk, devicePublicKey)
    return KeyringEntry(ENTRY_DEVICE, deviceId, sealed.ephPublicKey, sealed.iv, sealed.ciphertext)
}

/**
 * Wrap the [vk] directly under an already-derived KEK → a password keyring entry.
 * No key derivation runs here.
 */
fun passwordEntryWithKek(vk: ByteArray, kek: ByteArray): KeyringEntry {
    val iv = randomBytes(12)
    // The caller's KEK is not zeroed here; the caller owns it.
    val wrapped = aesGcmEncrypt(kek, iv, vk) // wrap the VK DIRECTLY (AES-256-GCM)
    return KeyringEntry(ENTRY_PASSWORD, null, null, iv, wrapped)
}

/**
 * Try the password entries with a master password. Returns the VK together with a copy of the KEK
 * that unwrapped it, or null on a wrong password.
 */
fun unwrapWithMaster(parsed: ParsedVaultFile, master: String): Unwrapped? {
    // One derivation is tried against every password entry; the first one that authenticates wins.
    val kek = deriveKek(master, parsed.salt, parsed.kekSpec)
    var result: Unwrapped? = null
    for (e in parsed.entries) {
        if (e.type != ENTRY_PASSWORD) continue
        // A wrong KEK fails GCM authentication and yields null, so a wrong password simply matches
        // nothing.
        val vk = aesGcmDecrypt(kek, e.iv, e.wrapped) // unwrap the VK DIRECTLY (AES-256-GCM)
        if (vk != null) {
            // Copied because the local KEK is zeroed below.
            result = Unwrapped(vk, kek.copyOf()) // defensive copy for the caller to retain
            break
        }
    }
    kek.fill(0) // zero the KEK on drop; the caller's kek copy is theirs to zero
    return result
}

/**
 * Try the password entries with a master password → the VK, or null on a wrong password.
 * Thin wrapper over [unwrapWithMaster] discarding the KEK.
 */
fun unwrapVkWithMaster(parsed: ParsedVaultFile, master: String): ByteArray? =
    unwrapWithMaster(parsed, master)?.vk

/** Open a device entry with the device's private key → the VK, or null. */
fun unwrapVkWithDevice(parsed: ParsedVaultFile, deviceId: String, devicePrivateKey: ByteArray): ByteArray? {
    // Only the first entry with this id is used.
    val entry = parsed.entries.firstOrNull { it.type == ENTRY_DEVICE && it.id == deviceId } ?: return null
    val ephPub = entry.ephPub ?: return null
    return openSealed(Sealed(ephPub, entry.iv, entry.wrapped), devicePrivateKey)
}

fun hasDeviceEntry(parsed: ParsedVaultFile, deviceId: String): Boolean =
    parsed.entries.any { it.type == ENTRY_DEVICE && it.id == deviceId }

/** Replace any existing entry of the same key type (device → by id; password → the single one) and append. */
fun withEntry(entries: List<KeyringEntry>, entry: KeyringEntry): List<KeyringEntry> {
    // All password entries share the key "pwd", so the result holds at most one password entry;
    // the new entry always goes last.
    val key = entryKey(entry)
    return entries.filter { entryKey(it) != key } + entry
}

fun withoutDevice(entries: List<KeyringEntry>, deviceId: String): List<KeyringEntry> =
    entries.filter { !(it.type == ENTRY_DEVICE && it.id == deviceId) }

private fun entryKey(e: KeyringEntry): String = if (e.type == ENTRY_DEVICE) "dev:${e.id}" else "pwd"

/** AES-GCM encrypt the JSON body with the [vk] → (bodyIv, body). */
fun encryptBody(json: String, vk: ByteArray): Pair<ByteArray, ByteArray> {
    // A new IV on every call means a repack never reuses an IV under the VK.
    val iv = randomBytes(12)
    return iv to aesGcmEncrypt(vk, iv, json.encodeToByteArray())
}

/** AES-GCM decrypt the body with the [vk] → the JSON string, or null. */
fun decryptBody(parsed: ParsedVaultFile, vk: ByteArray): String? =
    aesGcmDecrypt(vk, parsed.bodyIv, parsed.body)?.decodeToString()

/** Re-emit the same file with a replacement keyring (body untouched). Used when only keys change. */
fun rebuildVaultFile(parsed: ParsedVaultFile, kekSpec: KekSpec, salt: ByteArray, entries: List<KeyringEntry>): String =
    buildVaultFile(kekSpec, salt, entries, parsed.bodyIv, parsed.body)

/** Full re-seal of a session after a body change (fresh body IV + ciphertext, same keyring). */
fun repackVault(session: VaultSession, json: String): String {
    val (bodyIv, body) = encryptBody(json, session.vk)
    // Salt and keyring are unchanged, so every existing entry still unwraps the same VK.
    return buildVaultFile(session.kekSpec, session.salt, session.entries, bodyIv, body)
}
