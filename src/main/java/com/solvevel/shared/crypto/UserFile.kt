/*
 * Reads, writes, signs and opens a single-blob account file laid out as a plaintext header, key
 * slots, a body encrypted with the vault key (VK), and an ECDSA signature. parseUserFile turns
 * base64 into a ParsedUserFile, and verifyUserFileWriter can check the signature. Each open path
 * then recovers the VK from one slot type, decrypts the profile and checks that its userId matches
 * the header before building a UserSession. The rewrite operations take a session, rebuild slots
 * or the profile, and encrypt with encryptProfile. They then call buildUserFile, which signs the
 * new bytes and writes rev + 1. Derived KEKs are wiped with fill(0) once their slots are built or
 * opened.
 */
package com.solvevel.shared.crypto

import com.solvevel.shared.util.nowMillis
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.Json

/**
 * 账户根文件。
 *
 * 文件是个单 blob：明文头 → N 个密钥槽 → 加密 body → 签名 footer。
 *   • 头 + 槽 + body 都在签名范围内，任何人都能 verify 签名（只看到字节流）
 *   • body 只有持有 VK 的人能解密
 *   • 3 类槽，共享同一把 VK：
 *       - type 0 密码槽：kekSpec + 主密码 → wrapped 解出 VK
 *       - type 1 设备槽：设备公钥信封包 VK
 *       - type 2 恢复槽：pepper → wrapped 解出 VK
 *   • body 装 UserProfile（userId + 设备清单 + pepper），AES-GCM 用 VK
 *
 * ## 文件格式（版本 PMU1，大端）
 * ```
 *   size what
 *   ------------
 *     4   "PMU1"           magic
 *    16   userId           明文（hex 串按字节存）
 *     8   rev              明文
 *     8   updatedAt        明文
 *     1   writer_dev_len
 *     n   writer_dev
 *     4   tag              kdf 类型：1 = Argon2id；其余交给 KekSpec.fromHeader
 *                             若 Argon2id → 下面 6 字节参数：
 *     4   memoryKb (BE u32)
 *     1   iters
 *     1   parallel
 *    16   salt             密码槽 + 恢复槽共用
 *     2   slot_count (BE u16)，1..64
 *     N ×  slot
 *          ① 密码槽 (type 0):
 *              1  type = 0
 *             12  iv
 *              2  ctLen
 *           ctLen wrapped(VK, kekS)
 *          ② 设备槽 (type 1):
 *              1  type = 1
 *              1  idLen
 *           idLen deviceId  (utf-8)
 *              2  epkLen
 *           epkLen eph 公钥
 *             12  iv
 *              2  ctLen
 *           ctLen sealToPublicKey 的密文
 *          ③ 恢复槽 (type 2):
 *              1  type = 2
 *             12  iv
 *              2  ctLen
 *           ctLen wrapped(VK, kekR)          ← recovery key 盐跟主密码共享 salt 字段
 *    12   body_iv
 *     *   body             VK 加密的 profile JSON，没有长度字段，一直到 sig 之前
 *     *   sig (ECDSA)      ← blob[0 .. sigOff) 上签
 *     2   sig_len (BE u16)
 * ```
 */

// ============================================================================
// 格式常量
// ============================================================================
const val USER_MAGIC = "PMU1"

/**
 * Standard base32 alphabet. It holds only uppercase letters and the digits 2 to 7, which is why
 * codeToPepper uppercases its input first.
 */
private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
/**
 * Lowercase only, so hexVal and hexToBytes reject uppercase hex digits.
 */
private val HEX_CHARS = "0123456789abcdef".toCharArray()

/**
 * Slot type bytes written by buildUserFile and matched by every open path; parseUserFile reads the
 * extra id and key fields only for USER_ENTRY_DEVICE.
 */
const val USER_ENTRY_PASSWORD = 0
const val USER_ENTRY_DEVICE = 1
const val USER_ENTRY_RECOVERY = 2

/** 默认参数：Argon2id 64 MB × 3 轮，单线程 */
val USER_KDF_DEFAULT: KekSpec = KekSpec.Argon2id(memoryKb = 65536, iterations = 3, parallelism = 1)

// ============================================================================
// 账户码（52 位 base32 编码 32 字节 pepper）
// ============================================================================

fun randomUserId(): String = hexOf(randomBytes(16))
/**
 * 32 random bytes. The recovery KEK is derived from them, and pepperToCode turns them into the
 * 52-character account code.
 */
fun randomPepper(): ByteArray = randomBytes(32)

/**
 * Packs the bytes 5 bits at a time, most significant bit first. For 32 bytes that gives 256 bits:
 * 51 full characters plus 1 leftover bit padded to a 52nd. The result is 13 groups of 4 joined by
 * '-'.
 */
fun pepperToCode(pepper: ByteArray): String {
    val sb = StringBuilder()
    var buf = 0
    var bits = 0
    for (byte in pepper) {
        // Only the low bits + 8 bits of buf are ever read back, so high bits shifted out of the
        // Int do no harm.
        buf = (buf shl 8) or (byte.toInt() and 0xFF)
        bits += 8
        while (bits >= 5) {
            bits -= 5
            sb.append(B32[(buf ushr bits) and 0x1F])
        }
    }
    // Left-aligns the remaining bits and pads them with zeros. With 1 bit left, for example, it
    // shifts left by 4 before masking.
    if (bits > 0) sb.append(B32[(buf shl (5 - bits)) and 0x1F])
    // 每 4 字符一组用 '-' 分
    return sb.toString().chunked(4).joinToString("-")
}

/** 账户码 → pepper bytes（做基本校验，出错返 null） */
fun codeToPepper(code: String): ByteArray? {
    // Uppercases the code and drops every character outside the alphabet, so dashes, spaces and
    // the digits 0, 1, 8 and 9 are all removed before the length check.
    val clean = code.uppercase().filter { it in B32 }
    if (clean.length != 52) return null  // 32 字节 × 8 / 5 = 51.2 → 52 组（含 padding 0）
    val out = ArrayList<Byte>(32)
    var buf = 0
    var bits = 0
    for (ch in clean) {
        val idx = B32.indexOf(ch)
        if (idx < 0) return null
        // Accumulates 5 bits per character and emits a byte each time 8 or more bits are pending.
        // For 52 characters (260 bits) that yields 32 bytes, and the last 4 padding bits are
        // discarded.
        buf = (buf shl 5) or idx
        bits += 5
        if (bits >= 8) {
            bits -= 8
            out.add(((buf ushr bits) and 0xFF).toByte())
        }
    }
    // With exactly 52 valid characters the loop produces 32 bytes, so this check repeats the
    // length rule on the decoded side.
    if (out.size != 32) return null
    return out.toByteArray()
}

// ============================================================================
// KEK 派生
// ============================================================================

/** 密码槽 KEK：主密码 + salt 按 spec 派生 */
fun deriveUserKek(master: String, salt: ByteArray, spec: KekSpec): ByteArray =
    deriveKek(master, salt, spec)

/** 恢复槽 KEK：由 pepper 派生。注意加 "PMU-RECOVERY" 前缀跟密码隔开。 */
fun deriveRecoveryKek(pepper: ByteArray, salt: ByteArray, spec: KekSpec): ByteArray {
    // Builds a password string from the prefix, a NUL separator and the base64 of the pepper, then
    // runs the same deriveKek as the password slot. The same salt therefore still gives two
    // unrelated KEKs.
    val pass = "PMU-RECOVERY" + "\u0000" + b64Encode(pepper)
    return deriveKek(pass, salt, spec)
}

// ============================================================================
// 构建 / 解析
// ============================================================================

private fun shortBytes(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())
/**
 * Big-endian encoders. Each writes only the low 16, 32 or 64 bits of its value.
 */
private fun longBytes(v: Long): ByteArray =
    ByteArray(8) { (v ushr (56 - it * 8)).toByte() }
private fun intBytes(v: Int): ByteArray =
    byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

/**
 * Returns an unsigned value from 0 to 65535. Slot counts, key lengths, ciphertext lengths and the
 * trailing signature length are all read with it.
 */
private fun readShort(b: ByteArray, p: Int): Int =
    ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)

/**
 * Big-endian 32-bit read. The result is a signed Int, so a top bit set in the input becomes a
 * negative value.
 */
private fun readInt(b: ByteArray, p: Int): Int =
    ((b[p].toInt() and 0xFF) shl 24) or
    ((b[p + 1].toInt() and 0xFF) shl 16) or
    ((b[p + 2].toInt() and 0xFF) shl 8) or
    (b[p + 3].toInt() and 0xFF)

private fun readLong(b: ByteArray, p: Int): Long {
    var v = 0L
    for (i in 0 until 8) v = (v shl 8) or (b[p + i].toLong() and 0xFF)
    return v
}

/**
 * Lowercase hex, two characters per byte. A 16-byte userId becomes 32 characters.
 */
private fun hexOf(b: ByteArray): String = buildString(b.size * 2) {
    for (x in b) {
        val v = x.toInt() and 0xFF
        append(HEX_CHARS[v ushr 4])
        append(HEX_CHARS[v and 0x0F])
    }
}

/**
 * Accepts only 32 lowercase hex characters and returns null otherwise. buildUserFile then writes
 * 16 zero bytes in place of the userId.
 */
private fun hexToBytes(s: String): ByteArray? {
    if (s.length != 32) return null
    val out = ByteArray(16)
    for (i in 0 until 16) {
        val hi = hexVal(s[i * 2]); val lo = hexVal(s[i * 2 + 1])
        if (hi < 0 || lo < 0) return null
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}
private fun hexVal(c: Char): Int = HEX_CHARS.indexOf(c)

/**
 * ignoreUnknownKeys lets a profile with extra fields still decode. encodeDefaults writes fields
 * that hold their default values instead of leaving them out.
 */
val userJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** 设备槽里封的 VK 长度 */
private const val DEVICE_SLOT_VK_LEN: Int = 32

/** 解析账户文件 blob → ParsedUserFile（verify 签名由调用方决定，这里只做格式解） */
fun parseUserFile(blob: String): ParsedUserFile? {
    // Any b64Decode failure or structural mismatch returns null; the signature itself is not
    // checked here.
    val b = b64Decode(blob) ?: return null
    val magic = USER_MAGIC.encodeToByteArray()
    // Lower bound of 73 bytes for the fixed fields alone. Each variable part is bounds-checked
    // again as it is read.
    if (b.size < magic.size + 16 + 8 + 8 + 1 + 4 + 16 + 2 + 12 + 2) return null
    for (i in magic.indices) if (b[i] != magic[i]) return null
    var p = magic.size

    // Header userId bytes become a 32-character lowercase hex string, which is compared later with
    // the decrypted profile's userId.
    val userId = hexOf(b.copyOfRange(p, p + 16)); p += 16
    val rev = readLong(b, p); p += 8
    val updatedAt = readLong(b, p); p += 8
    // One-byte length, so the writer device id can be at most 255 UTF-8 bytes.
    val writerLen = b[p].toInt() and 0xFF; p += 1
    if (p + writerLen > b.size) return null
    val writerDevId = b.copyOfRange(p, p + writerLen).decodeToString(); p += writerLen

    if (p + 4 > b.size) return null
    val tag = readInt(b, p); p += 4
    // Only the Argon2id tag carries the 6 parameter bytes. For any other tag KekSpec.fromHeader
    // gets zeros, and a null result rejects the whole file.
    val kekSpec: KekSpec = if (tag == KekSpec.ARGON2_TAG) {
        // Argon2id：再吃 6 字节参数
        if (p + 6 > b.size) return null
        val memKb = readInt(b, p); p += 4
        val iters = b[p].toInt() and 0xFF; p += 1
        val par = b[p].toInt() and 0xFF; p += 1
        KekSpec.fromHeader(KekSpec.ARGON2_TAG, memKb, iters, par) ?: return null
    } else {
        KekSpec.fromHeader(tag, 0, 0, 0) ?: return null
    }

    if (p + 16 > b.size) return null
    val salt = b.copyOfRange(p, p + 16); p += 16

    if (p + 2 > b.size) return null
    // Caps slotCount at 64 and rejects zero, so a file always has at least one slot and a corrupt
    // count cannot drive a huge loop.
    val slotCount = readShort(b, p); p += 2
    if (slotCount !in 1..64) return null  // 保险帽
    val entries = mutableListOf<UserEntry>()
    repeat(slotCount) {
        // Each slot starts with a type byte. Any value other than the device type is read with the
        // same iv, length and ciphertext layout, so unknown types are kept rather than rejected.
        if (p >= b.size) return null
        val type = b[p].toInt() and 0xFF; p += 1
        var id: String? = null
        var epk: ByteArray? = null
        // Only device slots carry the id and ephemeral public key. The check also covers the 2
        // bytes of epkLen that follow the id.
        if (type == USER_ENTRY_DEVICE) {
            if (p >= b.size) return null
            val idLen = b[p].toInt() and 0xFF; p += 1
            if (p + idLen + 2 > b.size) return null
            id = b.copyOfRange(p, p + idLen).decodeToString(); p += idLen
            val epkLen = readShort(b, p); p += 2
            if (p + epkLen > b.size) return null
            epk = b.copyOfRange(p, p + epkLen); p += epkLen
        }
        // Shared tail of every slot: a 12-byte iv, then a 2-byte length, then that many bytes of
        // wrapped ciphertext.
        if (p + 12 + 2 > b.size) return null
        val iv = b.copyOfRange(p, p + 12); p += 12
        val ctLen = readShort(b, p); p += 2
        if (p + ctLen > b.size) return null
        val wrapped = b.copyOfRange(p, p + ctLen); p += ctLen
        entries.add(UserEntry(type, id, epk, iv, wrapped))
    }

    if (p + 12 + 2 > b.size) return null
    val bodyIv = b.copyOfRange(p, p + 12); p += 12

    // 尾部：sig + sigLen(2)；body 一直到 sig 之前
    val sigLen = readShort(b, b.size - 2)
    // The body has no length field, so it is located from the end. If the blob is 300 bytes and
    // sig_len is 72, then sigOff = 226 and the body runs from p up to byte 225.
    val sigOff = b.size - 2 - sigLen
    // Rejects an empty signature and requires at least one body byte between bodyIv and sigOff.
    if (sigLen <= 0 || sigOff <= p) return null
    val body = b.copyOfRange(p, sigOff)
    val signature = b.copyOfRange(sigOff, sigOff + sigLen)
    // Everything before the signature, exactly the bytes buildUserFile signed.
    // verifyUserFileWriter and originalUserBlob both rely on it.
    val signedBytes = b.copyOfRange(0, sigOff)

    return ParsedUserFile(userId, rev, updatedAt, writerDevId, kekSpec, salt, entries,
        bodyIv, body, signature, signedBytes)
}

/** 只验签名，不需要 VK */
fun verifyUserFileWriter(parsed: ParsedUserFile, writerPublicKey: ByteArray): Boolean =
    ecdsaVerify(writerPublicKey, parsed.signedBytes, parsed.signature)

/** 拿回原字节流（读完不改就能原样回传，节省一次重签） */
fun originalUserBlob(parsed: ParsedUserFile): String =
    b64Encode(parsed.signedBytes + parsed.signature + shortBytes(parsed.signature.size))

/**
 * 按文件格式拼出一份账户文件，用 signPrivateKey 签名，返回 base64 blob。
 * userId 不是 32 位 hex 时头里写 16 个 0 字节。
 */
fun buildUserFile(
    userId: String,
    rev: Long,
    updatedAt: Long,
    writerDeviceId: String,
    kekSpec: KekSpec,
    salt: ByteArray,
    entries: List<UserEntry>,     // 已封好（密码槽 + 恢复槽 + 设备槽们）
    bodyIv: ByteArray,
    body: ByteArray,
    signPrivateKey: ByteArray,
): String {
    // Writes fields in the same order parseUserFile reads them. Changing the order on one side
    // breaks files written by the other.
    val out = ByteArrayOutputStream()
    val writerBytes = writerDeviceId.encodeToByteArray()

    out.write(USER_MAGIC.encodeToByteArray())
    // A userId that hexToBytes cannot parse silently becomes 16 zero bytes in the header.
    out.write(hexToBytes(userId) ?: ByteArray(16))
    out.write(longBytes(rev))
    out.write(longBytes(updatedAt))
    // Length byte for the writer id. The parser reads it as 0 to 255, so the id's UTF-8 form has
    // to fit that range.
    out.write(byteArrayOf(writerBytes.size.toByte()))
    out.write(writerBytes)
    // headerTag supplies the 4-byte KDF tag. The 6 parameter bytes follow only for Argon2id,
    // matching the parser's branch.
    out.write(intBytes(headerTag(kekSpec)))
    if (kekSpec is KekSpec.Argon2id) {
        out.write(intBytes(kekSpec.memoryKb))
        // ByteArrayOutputStream.write(Int) writes only the low 8 bits, matching the single bytes
        // the parser reads for iterations and parallelism.
        out.write(kekSpec.iterations)
        out.write(kekSpec.parallelism)
    }
    out.write(salt)

    // Two-byte count. parseUserFile rejects anything outside 1 to 64, so the caller must pass
    // between 1 and 64 entries.
    out.write(shortBytes(entries.size))
    for (e in entries) {
        out.write(e.type)
        if (e.type == USER_ENTRY_DEVICE) {
            val idBytes = (e.id ?: "").encodeToByteArray()
            // A device slot with a null id or ephPub is written with a zero-length field rather
            // than failing.
            out.write(byteArrayOf(idBytes.size.toByte()))
            out.write(idBytes)
            val epk = e.ephPub ?: ByteArray(0)
            out.write(shortBytes(epk.size))
            out.write(epk)
        }
        out.write(e.iv)
        out.write(shortBytes(e.wrapped.size))
        out.write(e.wrapped)
    }

    out.write(bodyIv)
    // The body is written without a length; the parser finds its end from the signature trailer.
    out.write(body)

    // The signature covers the header, all slots, bodyIv and body. Changing any byte of these
    // invalidates it.
    val sigInput = out.toByteArray()
    val sig = ecdsaSign(signPrivateKey, sigInput)

    val blob = ByteArrayOutputStream()
    blob.write(sigInput)
    blob.write(sig)
    // The signature length goes last so the parser can locate the signature from the end of the
    // blob.
    blob.write(shortBytes(sig.size))
    return b64Encode(blob.toByteArray())
}

// ============================================================================
// 从零创建 / 打开
// ============================================================================

/**
 * 新建一个账户文件（首次用时）。三种槽各一条：主密码 + 恢复 + 首台设备。
 * userId、pepper、VK、salt 都随机生成。
 */
fun createUserFile(
    master: String,
    displayName: String,
    accountCode: String,
    deviceId: String,
    deviceName: String,
    devicePublicKey: ByteArray,
    devicePrivateKey: ByteArray,
    spec: KekSpec = USER_KDF_DEFAULT,
    now: Long = nowMillis(),
): CreatedUser {
    // Every secret is fresh. One 16-byte salt is shared by the password and recovery slots, and
    // the VK is 32 bytes, the length openUserWithDevice requires.
    val userId = randomUserId()
    val pepper = randomPepper()
    val vk = randomBytes(32)
    val salt = randomBytes(16)

    // Slot order is password, recovery, device. The open paths search by type, so the order
    // matters only for byte layout.
    val pwdSlot = passwordSlot(vk, master, salt, spec)
    val recSlot = recoverySlot(vk, pepper, salt, spec)
    val devSlot = deviceSlot(vk, deviceId, devicePublicKey)

    // The pepper is stored base64-encoded inside the encrypted body, which is where pepperOf later
    // reads it back. accountCode is stored as given.
    val profile = UserProfile(
        userId = userId, displayName = displayName, accountCode = accountCode,
        pepper = b64Encode(pepper),
        createdAt = now, devices = listOf(UserDeviceRec(deviceId, deviceName, b64Encode(devicePublicKey), now, currentPlatformCode())),
    )
    // The body is encrypted with the VK itself, under its own random iv.
    val (bodyIv, body) = encryptProfile(vk, profile)
    val blob = buildUserFile(
        userId = userId, rev = 1L, updatedAt = now, writerDeviceId = deviceId,
        kekSpec = spec, salt = salt, entries = listOf(pwdSlot, recSlot, devSlot),
        bodyIv = bodyIv, body = body, signPrivateKey = devicePrivateKey,
    )
    // The KEK is derived again here because passwordSlot wiped its own copy. The session keeps a
    // copy and the local array is zeroed.
    val kek = deriveUserKek(master, salt, spec)
    val session = UserSession(
        userId, 1L, now, vk, pepper, spec, salt,
        listOf(pwdSlot, recSlot, devSlot),
        profile,
        passwordKek = kek.copyOf(),
        writerDeviceId = deviceId,
    )
    kek.fill(0)
    return CreatedUser(blob, session)
}

/**
 * 从 profile 里取 pepper（base64 → bytes）；取不到时用传入的 fromCode 的副本。
 */
private fun pepperOf(profile: UserProfile, fromCode: ByteArray?): ByteArray? {
    // Prefers the profile's stored pepper. An empty field or a failed b64Decode falls back to a
    // copy of fromCode, so the session never shares the caller's array.
    if (profile.pepper.isNotEmpty()) {
        val b = b64Decode(profile.pepper)
        if (b != null) return b
    }
    return fromCode?.copyOf()
}

/**
 * 解开密码槽（主密码路径）。
 * @param pepper profile 里没有 pepper 时的兜底
 */
fun openUserWithMaster(
    parsed: ParsedUserFile,
    master: String,
    pepper: ByteArray? = null,
): UserSession? {
    // Runs the full KDF with the header's salt and spec, so a changed KDF spec in the header
    // changes the derived KEK.
    val kek = deriveUserKek(master, parsed.salt, parsed.kekSpec)
    // 只试密码槽；恢复槽 type 不同别误匹配
    var vk: ByteArray? = null
    for (e in parsed.entries) {
        if (e.type != USER_ENTRY_PASSWORD) continue
        // AES-GCM authentication makes a wrong KEK return null, so trying each password slot in
        // turn is safe. The first slot that decrypts wins.
        vk = aesGcmDecrypt(kek, e.iv, e.wrapped)
        if (vk != null) break
    }
    // Every failure path wipes the KEK before returning null.
    if (vk == null) { kek.fill(0); return null }
    val profile = decryptProfile(parsed, vk) ?: run { kek.fill(0); return null }
    // Rejects a body whose userId differs from the header, such as one header paired with another
    // file's body.
    if (profile.userId != parsed.userId) { kek.fill(0); return null }
    // The session gets a copy of the KEK for later rewraps via rewrapWithNewVk, and the local
    // array is zeroed after construction.
    return UserSession(
        parsed.userId, parsed.rev, parsed.updatedAt, vk,
        pepper = pepperOf(profile, pepper),
        kekSpec = parsed.kekSpec, salt = parsed.salt, entries = parsed.entries,
        profile = profile,
        passwordKek = kek.copyOf(),            // 本次主密码派生的 KEK 副本
        writerDeviceId = parsed.writerDeviceId,
    ).also { kek.fill(0) }
}

/** 主密码打不开时给出原因的诊断文本 */
fun diagnoseUserOpen(parsed: ParsedUserFile, master: String): String {
    // Runs the same KDF and password-slot loop as openUserWithMaster but reports which stage
    // failed. The finally block wipes the KEK on every return.
    val kek = deriveUserKek(master, parsed.salt, parsed.kekSpec)
    try {
        var vk: ByteArray? = null
        var pwSlots = 0
        for (e in parsed.entries) {
            if (e.type != USER_ENTRY_PASSWORD) continue
            pwSlots++
            vk = aesGcmDecrypt(kek, e.iv, e.wrapped)
            if (vk != null) break
        }
        // Zero password slots and slots that all fail authentication are reported separately.
        if (vk == null) return if (pwSlots == 0)
            "文件里没有账户密码槽（${parsed.entries.size} 个槽全是别的类型）"
        else
            "密码槽解不开（试了 $pwSlots 个密码槽）：密码真的不对，或这份文件不是这串密码封的"
        val profile = decryptProfile(parsed, vk)
        // The VK is not returned from this function, so it is zeroed as soon as the body attempt
        // is done.
        vk.fill(0)
        return when {
            profile == null -> "密码槽解开了（密码是对的），但身份正文解不出来：正文被别的实现写坏/改过"
            profile.userId != parsed.userId -> "正文读出来了，但正文 userId 和文件头对不上（A 头配 B 正文）"
            else -> "能开（诊断与登录不一致？）"
        }
    } finally {
        kek.fill(0)
    }
}

/**
 * 恢复路径：用 pepper（账户码解出的字节）派生恢复 KEK，解恢复槽拿 VK。
 * profile 里没有 pepper 时 session.pepper 用传入的 recovery。
 */
fun openUserWithRecovery(parsed: ParsedUserFile, recovery: ByteArray): UserSession? {
    // Only recovery-type slots are tried, using the KEK derived from the recovery bytes and the
    // file's shared salt.
    val kek = deriveRecoveryKek(recovery, parsed.salt, parsed.kekSpec)
    // 只匹配 type=恢复 的槽
    var vk: ByteArray? = null
    for (e in parsed.entries) {
        if (e.type != USER_ENTRY_RECOVERY) continue
        vk = aesGcmDecrypt(kek, e.iv, e.wrapped)
        if (vk != null) break
    }
    // The KEK is wiped right after the slot loop because the recovery path keeps no passwordKek.
    kek.fill(0)
    if (vk == null) return null
    val profile = decryptProfile(parsed, vk) ?: return null
    if (profile.userId != parsed.userId) return null
    return UserSession(
        parsed.userId, parsed.rev, parsed.updatedAt, vk,
        pepper = pepperOf(profile, recovery),
        kekSpec = parsed.kekSpec, salt = parsed.salt, entries = parsed.entries,
        profile = profile, passwordKek = null, writerDeviceId = parsed.writerDeviceId,
    )
}

/**
 * 用本机设备私钥打开（后续每次开账户）：找到自己槽 → 拆信封 → VK → AES-GCM 解开 body
 */
fun openUserWithDevice(parsed: ParsedUserFile, deviceId: String, devicePrivateKey: ByteArray): UserSession? {
    // Uses the first device slot whose id matches. A later duplicate with the same id is never
    // tried here.
    val slot = parsed.entries.firstOrNull { it.type == USER_ENTRY_DEVICE && it.id == deviceId }
        ?: return null  // 已被撤销或 blob 里没这台
    val ephPub = slot.ephPub ?: return null
    val sealed = Sealed(ephPub, slot.iv, slot.wrapped)
    // openSealed returns null when this private key cannot open the envelope.
    val vk = openSealed(sealed, devicePrivateKey) ?: return null
    // A successfully unsealed value must still be 32 bytes, the VK length used when slots are
    // built.
    if (vk.size != DEVICE_SLOT_VK_LEN) return null
    val profile = decryptProfile(parsed, vk) ?: return null
    if (profile.userId != parsed.userId) return null
    return UserSession(
        parsed.userId, parsed.rev, parsed.updatedAt, vk,
        pepper = pepperOf(profile, null),
        kekSpec = parsed.kekSpec, salt = parsed.salt, entries = parsed.entries,
        profile = profile, passwordKek = null, writerDeviceId = parsed.writerDeviceId,
    )
}

/** 用已知 VK 解 body；解不开或 userId 跟文件头对不上返 null */
fun openProfile(parsed: ParsedUserFile, vk: ByteArray): UserProfile? {
    // Same body check as the open paths, for callers that already hold a VK.
    val profile = decryptProfile(parsed, vk) ?: return null
    return if (profile.userId == parsed.userId) profile else null
}

/**
 * 用本机设备槽打开文件，只为取 pepper；任何失败（无槽/无正文/异常）返 null。
 */
fun deviceSlotPepper(parsed: ParsedUserFile, deviceId: String, devicePrivateKey: ByteArray): ByteArray? =
    runCatching { openUserWithDevice(parsed, deviceId, devicePrivateKey) }.getOrNull()?.pepper

// ============================================================================
// 槽 builder
// ============================================================================

private fun passwordSlot(vk: ByteArray, master: String, salt: ByteArray, spec: KekSpec): UserEntry {
    // The KEK lives only long enough to wrap the VK and is zeroed before returning.
    val kek = deriveUserKek(master, salt, spec)
    val entry = passwordSlotWithKek(vk, kek)
    kek.fill(0)
    return entry
}
private fun passwordSlotWithKek(vk: ByteArray, kek: ByteArray): UserEntry {
    // Each slot gets a fresh 12-byte iv, so rewrapping the same VK never reuses an iv under one
    // KEK.
    val iv = randomBytes(12)
    val wrapped = aesGcmEncrypt(kek, iv, vk)
    return UserEntry(USER_ENTRY_PASSWORD, null, null, iv, wrapped)
}

private fun recoverySlot(vk: ByteArray, pepper: ByteArray, salt: ByteArray, spec: KekSpec): UserEntry {
    val kek = deriveRecoveryKek(pepper, salt, spec)
    val iv = randomBytes(12)
    val wrapped = aesGcmEncrypt(kek, iv, vk)
    kek.fill(0)
    return UserEntry(USER_ENTRY_RECOVERY, null, null, iv, wrapped)
}

/** 给一台设备加槽：用它的公钥把 VK 封进信封 */
fun deviceSlot(vk: ByteArray, deviceId: String, devicePublicKey: ByteArray): UserEntry {
    // sealToPublicKey supplies the ephemeral public key, iv and ciphertext. These map to the
    // device slot's ephPub, iv and wrapped fields.
    val s = sealToPublicKey(vk, devicePublicKey)
    return UserEntry(USER_ENTRY_DEVICE, id = deviceId, ephPub = s.ephPublicKey, iv = s.iv, wrapped = s.ciphertext)
}

// ============================================================================
// 加解密 body
// ============================================================================

private fun encryptProfile(vk: ByteArray, profile: UserProfile): Pair<ByteArray, ByteArray> {
    // A new iv on every write. The body is the UTF-8 JSON of the profile encrypted with the VK.
    val iv = randomBytes(12)
    val plain = userJson.encodeToString(UserProfile.serializer(), profile).encodeToByteArray()
    return iv to aesGcmEncrypt(vk, iv, plain)
}

private fun decryptProfile(parsed: ParsedUserFile, vk: ByteArray): UserProfile? {
    // Returns null on a GCM authentication failure, meaning a wrong VK or a modified body or iv.
    val plain = aesGcmDecrypt(vk, parsed.bodyIv, parsed.body) ?: return null
    // A JSON decode failure also yields null instead of an exception.
    return runCatching { userJson.decodeFromString(UserProfile.serializer(), plain.decodeToString()) }.getOrNull()
}

// ============================================================================
// 高层操作：改 profile / 改主密码 / 换 VK / 采纳 / 补设备槽
// ============================================================================

/**
 * 用新的 profile 重写 body：VK 和槽原样保留，rev+1，重新签名。
 */
fun rewriteUserProfile(
    session: UserSession,
    profile: UserProfile,
    myDeviceId: String,
    myDevicePrivateKey: ByteArray,
    now: Long = nowMillis(),
): Pair<String, UserSession> {
    // Only the body changes: same VK, slots, salt and KDF spec, with rev + 1 and the caller's
    // device as signer.
    val (bodyIv, body) = encryptProfile(session.vk, profile)
    val blob = buildUserFile(
        userId = session.userId, rev = session.rev + 1, updatedAt = now,
        writerDeviceId = myDeviceId, kekSpec = session.kekSpec, salt = session.salt,
        entries = session.entries,                   // 槽原样（不改加密槽）
        bodyIv = bodyIv, body = body, signPrivateKey = myDevicePrivateKey,
    )
    // passwordKek is the same array, not a copy, so wiping it through either session affects both.
    val newSession = UserSession(
        session.userId, session.rev + 1, now, session.vk,
        session.pepper,
        session.kekSpec, session.salt, session.entries,
        profile,
        passwordKek = session.passwordKek,
        writerDeviceId = myDeviceId,
    )
    return blob to newSession
}

/**
 * 改主密码：VK 不变，换新 salt，重建密码槽 + 恢复槽，profile 设备清单里的设备按原 VK 重新封槽，rev+1。
 * 给了本机公钥和 id 时，本机槽和本机设备记录用传入的公钥。
 * 没有本机私钥时返 null（无法签名）。
 */
fun changeUserMaster(
    session: UserSession,
    newMaster: String,
    newPepper: ByteArray? = null,  // 不传则随机生成新 pepper
    myDeviceId: String = "",        // 本机设备 id；为空时署名沿用 session.writerDeviceId
    myDevicePublicKey: ByteArray? = null,
    myDevicePrivateKey: ByteArray? = null,
    spec: KekSpec = USER_KDF_DEFAULT,
    now: Long = nowMillis(),
): String? {
    // With no newPepper a random one is used, so the account code derived from the old pepper
    // stops opening the recovery slot.
    val pepper = newPepper ?: randomPepper()
    // 没设备私钥不能签
    if (myDevicePrivateKey == null) return null

    // 新 salt：新密码槽 + 新恢复槽
    val salt = randomBytes(16)
    // Slots are rebuilt from scratch under the new salt and spec. Device slots come only from
    // profile.devices, and any slot in session.entries is dropped.
    val entries = mutableListOf<UserEntry>()
    entries.add(passwordSlot(session.vk, newMaster, salt, spec))
    entries.add(recoverySlot(session.vk, pepper, salt, spec))
    // 设备清单里的设备逐台重封；本机（给了公钥时）跳过，下面用传入的公钥单独封
    for (d in session.profile.devices) {
        // A device whose pubKey fails b64Decode gets no slot in the new file.
        if (myDevicePublicKey != null && myDeviceId.isNotBlank() && d.deviceId == myDeviceId) continue
        val epk = b64Decode(d.pubKey) ?: continue
        entries.add(deviceSlot(session.vk, d.deviceId, epk))
    }
    // Seals the local device with the public key passed in rather than the one stored in the
    // profile.
    if (myDevicePublicKey != null && myDeviceId.isNotBlank()) {
        if (entries.none { it.type == USER_ENTRY_DEVICE && it.id == myDeviceId }) {
            entries.add(deviceSlot(session.vk, myDeviceId, myDevicePublicKey))
        }
    }

    // 设备清单：本机记录的公钥对齐传入的公钥；没有本机记录就补一条
    var profile = session.profile
    // The profile record for this device is updated or added so its pubKey matches the slot just
    // built.
    if (myDevicePublicKey != null && myDeviceId.isNotBlank()) {
        profile = if (profile.devices.any { it.deviceId == myDeviceId }) {
            profile.copy(devices = profile.devices.map {
                if (it.deviceId == myDeviceId && it.pubKey != b64Encode(myDevicePublicKey))
                    UserDeviceRec(it.deviceId, it.name, b64Encode(myDevicePublicKey), it.addedAt, it.platform)
                else it
            })
        } else {
            profile.copy(devices = profile.devices + UserDeviceRec(
                myDeviceId, "", b64Encode(myDevicePublicKey), now, currentPlatformCode()))
        }
    }

    // The body stores the new pepper, keeping it in step with the recovery slot.
    val newProfile = profile.copy(pepper = b64Encode(pepper))
    val (bodyIv, body) = encryptProfile(session.vk, newProfile)
    // A blank myDeviceId keeps the previous writer id in the header.
    val signerDev = myDeviceId.ifBlank { session.writerDeviceId }
    // Only the blob is returned. The caller has to parse and open it again to get a matching
    // session.
    return buildUserFile(
        userId = session.userId, rev = session.rev + 1, updatedAt = now,
        writerDeviceId = signerDev, kekSpec = spec, salt = salt,
        entries = entries, bodyIv = bodyIv, body = body,
        signPrivateKey = myDevicePrivateKey,
    )
}

/**
 * 换新 VK：用新 VK 重建密码槽、恢复槽和设备清单里每台设备的设备槽，body 用新 VK 重新加密，rev+1。
 * @param kek 已派生的密码 KEK；传了就沿用 session.salt，传 null 则换新 salt 现场派生。用完会被清零。
 */
fun rewrapWithNewVk(
    session: UserSession,
    newVk: ByteArray,
    master: String,
    pepper: ByteArray,
    myDeviceId: String,
    myDevicePrivateKey: ByteArray,
    spec: KekSpec = USER_KDF_DEFAULT,
    now: Long = nowMillis(),
    kek: ByteArray? = null,       // 已派生的 password KEK 可直接复用
): Pair<String, UserSession> {
    // A passed-in kek must have been derived with session.salt and the spec given here. Without
    // one, a new salt is generated and the KEK derived from it.
    val salt = if (kek != null) session.salt else randomBytes(16)
    // effKek is the caller's array when one is passed, and the fill(0) below then zeroes that
    // array too.
    val effKek = kek ?: deriveUserKek(master, salt, spec)
    val pwSlot = passwordSlotWithKek(newVk, effKek)
    val recSlot = recoverySlot(newVk, pepper, salt, spec)
    val entries = mutableListOf<UserEntry>(pwSlot, recSlot)
    // Every profile device with a decodable public key is resealed to the new VK. Slots for
    // devices missing from the profile are not carried over.
    session.profile.devices.forEach { d ->
        val epk = b64Decode(d.pubKey) ?: return@forEach
        entries.add(deviceSlot(newVk, d.deviceId, epk))
    }
    // profile 仅 pepper 字段更新（哪怕没变 pepper 也传了原值——统一路径）
    val newProfile = session.profile.copy(pepper = b64Encode(pepper))
    // The body is re-encrypted under the new VK, so no slot from the old VK can open this file.
    val (bodyIv, body) = encryptProfile(newVk, newProfile)
    val blob = buildUserFile(
        userId = session.userId, rev = session.rev + 1, updatedAt = now,
        writerDeviceId = myDeviceId, kekSpec = spec, salt = salt,
        entries = entries, bodyIv = bodyIv, body = body,
        signPrivateKey = myDevicePrivateKey,
    )
    // The session owns copies of the pepper and KEK, independent of the caller's arrays.
    val newSession = UserSession(
        session.userId, session.rev + 1, now, newVk, pepper.copyOf(), spec, salt,
        entries, newProfile,
        passwordKek = effKek.copyOf(),
        writerDeviceId = myDeviceId,
    )
    // Wipes the KEK after the session has taken its copy.
    effKek.fill(0)
    return blob to newSession
}

/**
 * 采纳一份账户文件：
 *   • 已有本机设备槽且 profile 带 pepper、本机能打开 → 原样返回（第二项 false）
 *   • pepper 拿不到 → 原样返回，session.pepper 为 null（第二项 false）
 *   • 否则补本机设备槽和设备记录、写入 pepper，rev+1 重签（第二项 true）
 */
fun adoptUserFile(
    parsed: ParsedUserFile,
    vk: ByteArray,
    myDeviceId: String,
    myDevicePublicKey: ByteArray,
    myDevicePrivateKey: ByteArray,
    pepper: ByteArray?,
    myDeviceName: String = "",
    now: Long = nowMillis(),
): Triple<String, Boolean, UserSession>? {
    // 先解 body
    val profile = decryptProfile(parsed, vk) ?: return null
    // A VK that opens the body but belongs to another userId is rejected.
    if (profile.userId != parsed.userId) return null

    // 文件里已有本机设备槽且 profile 带 pepper：能打开就不改文件
    val selfSlot = parsed.entries.firstOrNull { it.type == USER_ENTRY_DEVICE && it.id == myDeviceId }
    // Unchanged path: when this device already has a slot that opens and the profile has a pepper,
    // the original bytes are returned. The session takes the device-opened state with myDeviceId
    // as writer.
    if (selfSlot != null && profile.pepper.isNotEmpty()) {
        // If the existing slot does not open, execution continues below. The slot already exists,
        // so only the pepper is written and the file re-signed.
        val session = openUserWithDevice(parsed, myDeviceId, myDevicePrivateKey)
        if (session != null) {
            return Triple(originalUserBlob(parsed), false, UserSession(
                session.userId, session.rev, session.updatedAt, session.vk,
                pepperOf(profile, pepper),
                session.kekSpec, session.salt, session.entries,
                session.profile, session.passwordKek, myDeviceId,
            ))
        }
    }
    // pepper 拿不到：原样返回，不改文件
    val resolvedPepper = pepperOf(profile, pepper) ?: run {
        // Without any pepper the file is not rewritten. The session carries the given VK with a
        // null pepper and no passwordKek.
        return Triple(originalUserBlob(parsed), false, UserSession(
            parsed.userId, parsed.rev, parsed.updatedAt, vk, null,
            parsed.kekSpec, parsed.salt, parsed.entries, profile, null,
            myDeviceId,
        ))
    }

    // 我加自己一台设备槽（若预先没有）
    val selfExists = parsed.entries.any { it.type == USER_ENTRY_DEVICE && it.id == myDeviceId }
    // Adds a device slot only when none exists with this id. An existing slot is kept even if it
    // failed to open above.
    val newEntries = if (selfExists) parsed.entries
    else parsed.entries + deviceSlot(vk, myDeviceId, myDevicePublicKey)

    // 没有本机槽时，设备清单里的本机记录也换成新的
    val newDevices = if (selfSlot != null) profile.devices
    else profile.devices.filterNot { it.deviceId == myDeviceId } + UserDeviceRec(
        myDeviceId, myDeviceName,
        b64Encode(myDevicePublicKey), now, currentPlatformCode())
    // Writes the resolved pepper into the body, whether it came from the profile or the caller.
    val newProfile = profile.copy(pepper = b64Encode(resolvedPepper), devices = newDevices)

    val (bodyIv, body) = encryptProfile(vk, newProfile)
    // Rewritten under the file's existing salt and KDF spec; only slots, devices and pepper can
    // differ.
    val blob = buildUserFile(
        userId = parsed.userId, rev = parsed.rev + 1, updatedAt = now,
        writerDeviceId = myDeviceId, kekSpec = parsed.kekSpec, salt = parsed.salt,
        entries = newEntries, bodyIv = bodyIv, body = body, signPrivateKey = myDevicePrivateKey,
    )

    // The session gets a copy of the pepper, so the caller's array stays independent.
    return Triple(blob, true, UserSession(
        parsed.userId, parsed.rev + 1, now, vk, pepper = resolvedPepper.copyOf(),
        kekSpec = parsed.kekSpec, salt = parsed.salt, entries = newEntries,
        profile = newProfile, passwordKek = null, writerDeviceId = myDeviceId,
    ))
}

/**
 * 确保本机设备槽能用、profile 里本机记录齐全（有记录、有 pepper、名字和 platform 不需要更新）。
 * 都齐了就原样返回原 blob 和 session；否则补槽/补记录，rev+1 重写并签名。
 * @return 新 blob + 新 session
 */
fun ensureDeviceSlot(
    parsed: ParsedUserFile,
    session: UserSession,
    deviceId: String,
    devicePublicKey: ByteArray,
    devicePrivateKey: ByteArray,
    deviceName: String = "",
    now: Long = nowMillis(),
    knownPepper: ByteArray? = null,   // 调用方提供时用它兜底（session.pepper 可能为空）
): Pair<String, UserSession> {
    // 检查本机槽：恰好一个，且能用本机私钥解出 VK
    val mySlots = session.entries.filter { it.type == USER_ENTRY_DEVICE && it.id == deviceId }
    // A slot works only if exactly one device slot has this id and it unseals to 32 bytes.
    // Exceptions from openSealed count as not working.
    val slotWorks = mySlots.size == 1 && runCatching {
        val slot = mySlots[0]
        val epk = slot.ephPub
        epk != null && openSealed(Sealed(epk, slot.iv, slot.wrapped), devicePrivateKey)?.size == DEVICE_SLOT_VK_LEN
    }.getOrDefault(false)

    // profile 也检查：无我的 dev 记录 / pepper 为空 / 名字想更 / platform 想填
    val myDev = session.profile.devices.firstOrNull { it.deviceId == deviceId }
    // Pepper priority is the profile's value, then session.pepper, then knownPepper. If all are
    // absent it stays empty and forces a rewrite.
    val desiredPepper: String = session.profile.pepper.takeIf { it.isNotEmpty() }
        ?: (session.pepper ?: knownPepper)?.let { b64Encode(it) } ?: ""
    val trimmedName = deviceName.trim()
    val nameChanged = trimmedName.isNotEmpty() && myDev != null && myDev.name != trimmedName
    val platformMissing = myDev != null && myDev.platform.isEmpty()

    // Any single condition triggers a rewrite. For example, a working slot with an empty platform
    // field still produces rev + 1.
    val needsTouch = !slotWorks || myDev == null || desiredPepper.isEmpty() || nameChanged || platformMissing
    // The unchanged path returns parsed's bytes, so session is expected to describe that same
    // file.
    if (!needsTouch) return originalUserBlob(parsed) to session   // 不变：原字节流 + 原 session

    // 文件层：槽不能用才重封（删掉同 id 的旧槽）
    val newEntries = if (slotWorks) session.entries
    else session.entries.filterNot { it.type == USER_ENTRY_DEVICE && it.id == deviceId } +
        deviceSlot(session.vk, deviceId, devicePublicKey)
    // profile 层：本机记录重建（名字空时沿用旧名 / pepper 空→填 / platform 空→用现在的）
    val fixedDevices = session.profile.devices.filterNot { it.deviceId == deviceId } +
    run {
        // A blank deviceName keeps the old name, or "" if there is no record.
        val nameNow = trimmedName.ifBlank { myDev?.name ?: "" }
        val pubKeyB64 = b64Encode(devicePublicKey)
        // The rebuilt record always takes devicePublicKey and is appended at the end of the device
        // list. addedAt is kept only when above 0.
        val addedNow = myDev?.addedAt?.takeIf { it > 0L } ?: now   // addedAt 没填（≤0）时写当前时间
        val platformFix = myDev?.platform?.takeIf { it.isNotEmpty() } ?: currentPlatformCode()
        listOf(UserDeviceRec(deviceId, nameNow, pubKeyB64, addedNow, platformFix))
    }
    // The profile pepper becomes desiredPepper. The returned session still passes session.pepper
    // through unchanged.
    val fixedProfile = session.profile.copy(
        pepper = desiredPepper,
        devices = fixedDevices,
    )
    val (bodyIv, body) = encryptProfile(session.vk, fixedProfile)
    val blob = buildUserFile(
        userId = session.userId, rev = session.rev + 1, updatedAt = now,
        writerDeviceId = deviceId, kekSpec = session.kekSpec, salt = session.salt,
        entries = newEntries, bodyIv = bodyIv, body = body, signPrivateKey = devicePrivateKey,
    )
    // The new session uses newEntries and fixedProfile so it matches the freshly signed blob, with
    // this device as writer.
    return blob to UserSession(
        session.userId, session.rev + 1, now, session.vk,
        session.pepper, session.kekSpec, session.salt, newEntries,
        fixedProfile, session.passwordKek, deviceId,
    )
}
