/*
 * Reconciles the account identity file between this device's local copy and a cloud ItemBox.
 * syncIdentity reads and parses both copies, treating any read or parse failure as absence. It
 * then pushes the local copy, merges remote device changes into a newer local copy, or adopts the
 * remote one. All three adoption paths run in the same order: check with identityAcceptable, call
 * adoptUserFile, fold local device state in through mergeIntoAdopted, write to disk, call
 * AppState.adoptIdentity, and only then maybe push back. localRevoked and readoptRotatedKey check
 * the remote file without writing anything locally.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.ParsedUserFile
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.adoptUserFile
import com.solvevel.shared.crypto.b64Decode
import com.solvevel.shared.crypto.b64Encode
import com.solvevel.shared.crypto.currentPlatformCode
import com.solvevel.shared.crypto.mergeAdopted
import com.solvevel.shared.crypto.mergeDeviceLists
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.openUserWithDevice
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.crypto.rewriteUserProfile
import com.solvevel.shared.crypto.verifyUserFileWriter
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.TrustStore
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.util.nowMillis

// 统一账户身份：user.pmu（用户身份 + 设备列表/删除记录）在本机与云端之间同步。

const val IDENTITY_FILE = "user.pmu"

/**
 * 同步前调一次：比较本机与云端的 user.pmu，决定把本机身份推上云端、并入远端设备变更，或采纳云端身份。
 * 返回给界面的提示文字，无事可报时为空串。
 */
fun syncIdentity(box: ItemBox, vk: ByteArray, now: Long = nowMillis()): String {
  // Captured once so that later comparisons with DataDir.accountCode can catch an account switch
  // that happens while files are read, verified or rewritten.
  val account = DataDir.accountCode
  val localText = runCatching { readText(userFilePath()) }.getOrNull()
  val local = localText?.let { runCatching { parseUserFile(it) }.getOrNull() }
  // An unreadable or unparsable cloud copy becomes null here, so it takes the same path as a
  // missing one and the local file is pushed.
  val remoteText = runCatching { box.get(IDENTITY_FILE) }.getOrNull()
  val remote = remoteText?.let { runCatching { parseUserFile(it) }.getOrNull() }

  if (remote == null) {
    // 云端没有身份：把本机的推上去。
    if (local != null && DataDir.accountCode == account) {
      // The !! holds because local could only parse if localText was non-null.
      putIdentityChecked(box, localText!!, vk, local.salt)
    }
    return ""
  }
  // 云端身份须能用 vk 打开且写入者签名可信，否则不采纳。
  if (!identityAcceptable(remote, vk)) return ""

  // 本机无可用身份：直接采纳云端的。
  if (local == null) return adoptRemote(box, remote, vk, now, account)
  // 账户码中途被改：放弃本轮。
  if (DataDir.accountCode != account) return ""

  // 同一用户（user_id 相同）：rev 大者胜；rev 相同则比 updated_at，打平时采纳云端。
  if (remote.userId == local.userId) {
    // Example: both revs are 5, remote updatedAt is 100 and local updatedAt is 120, so the
    // condition is false and local wins. With equal updatedAt values the remote copy is adopted.
    if (!(remote.rev > local.rev || (remote.rev == local.rev && remote.updatedAt >= local.updatedAt))) {
      // 本机较新 → 先并入远端的设备变更，再把身份推上云端。
      val merged = runCatching { mergeRemoteDevices(local, remote, vk, now) }.getOrNull()
      // mergeRemoteDevices returns null both when nothing changed and when it failed, and either
      // way the untouched local text is pushed.
      putIdentityChecked(box, merged ?: localText!!, vk, local.salt)
      return ""
    }
    return adoptRemote(box, remote, vk, now, account)
  }

  // 两份不同身份（user_id 不同）：创建更早者为根；创建时间相同则 user_id 不大于对方者为根。
  //   · 本机是根 → 统一为本机，对端下次同步自会吸收本机。
  //   · 远端是根 → 采纳远端。
  val lp = openProfile(local, vk)
  val rp = openProfile(remote, vk)
  if (lp == null || rp == null) return ""
  // Example: with equal createdAt, remote userId "b" and local userId "a", "b" >= "a" holds and
  // local is the root. If remote createdAt is 900 and local is 1000, remote is the root and gets
  // adopted.
  val localIsRoot = rp.createdAt > lp.createdAt || (rp.createdAt == lp.createdAt && remote.userId >= local.userId)
  if (localIsRoot) {
    // The message is returned even when the account check skips the push or the push fails.
    if (DataDir.accountCode == account) putIdentityChecked(box, localText!!, vk, local.salt)
    return "检测到两份不同的账户身份，已统一为本机的（对端下次同步会跟过来）"
  }
  return adoptRemote(box, remote, vk, now, account)
}

/**
 * 把身份文件写到云端，前提是它能解析且能用 vk 打开。写入未抛异常时记下给定的盐。
 * 返回写入结果，出错时为 false。
 */
private fun putIdentityChecked(box: ItemBox, blob: String, vk: ByteArray, saltFor: ByteArray?): Boolean {
  // Re-parsing and opening with vk keeps a blob that this vk cannot open from reaching the cloud.
  val parsed = runCatching { parseUserFile(blob) }.getOrNull() ?: return false
  if (openProfile(parsed, vk) == null) return false
  val result = runCatching { box.put(IDENTITY_FILE, blob) }
  // The salt is recorded whenever put does not throw, even if it returns false. Adoption callers
  // pass null and record the session salt themselves.
  if (result.isSuccess) saltFor?.let { AppState.noteIdentitySalt(it) }
  return result.getOrDefault(false)
}

/**
 * 可信写入：能用 vk 打开身份名额，且由信任库里的写入设备签名，或由名额设备列表中登记的写入设备签名。
 */
private fun identityAcceptable(parsed: ParsedUserFile, vk: ByteArray): Boolean {
  val profile = openProfile(parsed, vk) ?: return false
  // The trust store is checked first. If it has no key or the signature fails, the fallback looks
  // for a device in the decrypted profile whose id matches the writer.
  val trusted = TrustStore.publicKeyOf(parsed.writerDeviceId)
  if (trusted != null && verifyUserFileWriter(parsed, trusted)) return true

  return profile.devices.any { device ->
    val pub = b64Decode(device.pubKey) ?: return@any false
    device.deviceId == parsed.writerDeviceId && verifyUserFileWriter(parsed, pub)
  }
}

/** 把远端的设备列表/删除记录并入本机身份，用本机设备私钥重签后落盘并切换热状态；无变化时返回 null。 */
private fun mergeRemoteDevices(local: ParsedUserFile, remote: ParsedUserFile, vk: ByteArray, now: Long): String? {
  // Open failures return null just like "no change", so the caller pushes the unmerged local text.
  val lp = runCatching { openProfile(local, vk) }.getOrNull() ?: return null
  val rp = runCatching { openProfile(remote, vk) }.getOrNull() ?: return null
  val merged = mergeDeviceLists(lp.devices, rp.devices, lp.removedDevices, rp.removedDevices)
  if (!merged.changed) return null
  val me = lp.copy(devices = merged.devices, removedDevices = merged.removedDevices)
  val s = UserSession(
    local.userId, local.rev, local.updatedAt, vk,
    AppState.cachedPepper(), local.kekSpec, local.salt,
    local.entries, lp, null, DeviceIdentity.deviceId(),
  )
  val (text, rewritten) = rewriteUserProfile(
    s, me, DeviceIdentity.deviceId(), DeviceIdentity.privateKey(), now,
  )
  // The file is written before the hot state switches, so a failed write leaves AppState on its
  // previous identity.
  if (!writeText(userFilePath(), text)) return null
  AppState.adoptIdentity(rewritten)
  return text
}

/**
 * Adds this device's own entry and the local device list and removal records into an adopted
 * profile, then re-signs it with this device's private key. Returns null when the merge changes
 * nothing.
 */
private fun mergeIntoAdopted(
  local: ParsedUserFile?,
  adopted: UserSession,
  vk: ByteArray,
  now: Long,
): Pair<String, UserSession>? {
  // If there is no local file or it will not open, lp is null and only this device's own entry is
  // merged in.
  val lp = local?.let { runCatching { openProfile(it, vk) }.getOrNull() }
  val merged = mergeAdopted(
    adopted.profile.devices,
    lp?.devices,
    DeviceIdentity.deviceId(),
    b64Encode(DeviceIdentity.publicKey()),
    currentPlatformCode(),
    SettingsStore.current.deviceName,
    now,
    adopted.profile.removedDevices,
    lp?.removedDevices ?: emptyList(),
  )
  if (!merged.changed) return null
  return rewriteUserProfile(
    adopted,
    adopted.profile.copy(devices = merged.devices, removedDevices = merged.removedDevices),
    DeviceIdentity.deviceId(),
    DeviceIdentity.privateKey(),
    now,
  )
}

/** 采纳云端身份：并入本机设备状态、落本地并切换热状态，必要时推回云端。 */
private fun adoptRemote(box: ItemBox, remote: ParsedUserFile, vk: ByteArray, now: Long, account: String?): String {
  // 账户码已不是本轮开始时的：不采纳。
  if (DataDir.accountCode != account) return ""
  // 本机现有身份，用于把本机的设备状态并入采纳的身份。
  val local = runCatching {
    // Read before adoptUserFile runs so the prior local device state is still available for
    // merging.
    readText(userFilePath())?.let { parseUserFile(it) }
  }.getOrNull()
  val adopt = adoptUserFile(
    remote, vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey(),
    DeviceIdentity.privateKey(), AppState.cachedPepper(), SettingsStore.current.deviceName, now,
  ) ?: return ""
  val (adoptedText, unbound, adoptedSession) = adopt
  var session = adoptedSession
  // 采纳过程中账户码被换走：不把它写进当前账户。
  if (DataDir.accountCode != account) return ""
  // An exception during the merge is treated like no change, and the plain adopted text is used.
  val merged = runCatching { mergeIntoAdopted(local, session, vk, now) }.getOrNull()
  val finalText = merged?.first ?: adoptedText
  session = merged?.second ?: session
  // 落地：写盘 → 采纳新 session 进热状态 → 推云。
  if (!writeText(userFilePath(), finalText)) return "云端身份下载后写不进本机"
  AppState.adoptIdentity(session)
  // 采纳结果有变或合并出新版本时，把它写回云端。
  if (unbound || merged != null) putIdentityChecked(box, finalText, vk, null)
  AppState.noteIdentitySalt(session.salt)
  return if (unbound) "已接入云端账户身份（账户密码与账户密钥以它为准）" else "已同步账户身份"
}

/**
 * 用刚拿到的 vk（及可选的 pepper）从第一个已配置的云端读取身份并采纳，落本地并切换热状态。
 * 返回是否采纳。
 */
fun tryAdoptIdentityNow(vk: ByteArray, pepper: ByteArray?): Boolean {
  // Only the first configured box is consulted, and the account code is not re-checked on this
  // path.
  val box = platformItemBoxes().firstOrNull { it.isConfigured } ?: return false
  // Any exception anywhere, including failures in adoptUserFile or the write, turns into false.
  return try {
    val text = box.get(IDENTITY_FILE) ?: return false
    val parsed = parseUserFile(text) ?: return false
    // 同样的身份自洽门：不采纳打不开或写入者不可信的账本。
    if (!identityAcceptable(parsed, vk)) return false
    val local = runCatching { readText(userFilePath())?.let { parseUserFile(it) } }.getOrNull()
    val adopt = adoptUserFile(
      parsed, vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey(),
      DeviceIdentity.privateKey(), pepper ?: AppState.cachedPepper(), SettingsStore.current.deviceName, nowMillis(),
    ) ?: return false
    val (adoptedText, unbound, adoptedSession) = adopt
    var session = adoptedSession
    val merged = runCatching { mergeIntoAdopted(local, session, vk, nowMillis()) }.getOrNull()
    val finalText = merged?.first ?: adoptedText
    session = merged?.second ?: session
    if (!writeText(userFilePath(), finalText)) return false
    AppState.adoptIdentity(session)
    // As in adoptRemote, the file is pushed back only when adoption unbound something or the merge
    // produced a new version.
    if (unbound || merged != null) putIdentityChecked(box, finalText, vk, null)
    true
  } catch (e: Exception) {
    false
  }
}

/**
 * 采纳直接送达的身份文本：校验通过后并入本机设备状态、落本地并切换热状态（不推云端）。
 * 返回是否采纳。
 */
fun adoptDeliveredIdentity(text: String, vk: ByteArray, pepper: ByteArray?): Boolean {
  return try {
    val parsed = parseUserFile(text) ?: return false
    // 同一身份自洽门：拒绝打不开或写入者不可信的账本。
    if (!identityAcceptable(parsed, vk)) return false
    val local = runCatching { readText(userFilePath())?.let { parseUserFile(it) } }.getOrNull()
    val adopt = adoptUserFile(
      parsed, vk, DeviceIdentity.deviceId(), DeviceIdentity.publicKey(),
      DeviceIdentity.privateKey(), pepper ?: AppState.cachedPepper(), SettingsStore.current.deviceName, nowMillis(),
    ) ?: return false
    // The unbound flag is discarded because this path never pushes to the cloud.
    var (finalText, _, session) = adopt
    val merged = runCatching { mergeIntoAdopted(local, session, vk, nowMillis()) }.getOrNull()
    if (merged != null) {
      finalText = merged.first
      session = merged.second
    }
    if (!writeText(userFilePath(), finalText)) return false
    AppState.adoptIdentity(session)
    true
  } catch (e: Exception) {
    false
  }
}

/** 本机能否校验主密钥，即能否代为下发身份。 */
fun canDeliverIdentity(): Boolean = AppState.canVerifyMaster()

/**
 * 远端是同一身份的更高 rev、条目里不再列出本机（type 1），且由信任库或本机名额中登记的写入设备签名
 * → 视为本机已被吊销。
 */
internal fun localRevoked(remote: ParsedUserFile, local: ParsedUserFile, vk: ByteArray): Boolean {
  // Example: same user, local rev 7 and remote rev 8, so the check continues. Equal revs, or a
  // higher local rev, mean not revoked.
  if (remote.userId != local.userId || local.rev >= remote.rev) return false
  // If the newer file still lists this device's id as a type 1 entry, the device has not been
  // revoked.
  if (remote.entries.any { it.type == 1 && it.id == DeviceIdentity.deviceId() }) return false
  // The writer key comes from the trust store if present. Otherwise it comes from the writer's
  // entry in this device's own opened profile.
  val key = TrustStore.publicKeyOf(remote.writerDeviceId)
    ?: openProfile(local, vk)?.devices?.firstOrNull { it.deviceId == remote.writerDeviceId }?.pubKey?.let(::b64Decode)
  return key != null && verifyUserFileWriter(remote, key)
}

/**
 * 用本机设备私钥重新打开云端 user.pmu，打开成功则交给 AppState 采纳轮换后的身份。返回是否采纳。
 */
fun readoptRotatedKey(box: ItemBox): Boolean {
  // 不在这里运行合并，也不把候选账本写到本机。
  val text = runCatching { box.get(IDENTITY_FILE) }.getOrNull() ?: return false
  val parsed = runCatching { parseUserFile(text) }.getOrNull() ?: return false
  val session = runCatching {
    // Opened with this device's private key rather than vk, so it works even if vk has changed.
    openUserWithDevice(parsed, DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
  }.getOrNull() ?: return false
  // Whether the rotated identity is accepted is left to AppState, and nothing is written to disk
  // here.
  return AppState.adoptRotatedIdentity(parsed, session)
}
