/*
 * Merges two copies of a device list and its removal tombstones by deviceId, without touching
 * storage. Tombstones are merged first, keeping the latest at for each id. Records from the first
 * list keep their values and order, and the second list only fills blanks or adds ids the first
 * lacks. The tombstones then filter the records. The changed flag is measured against whichever
 * list is passed first.
 */
package com.solvevel.shared.crypto

/**
 * 对设备列表与 removedDevices 墓碑的纯合并。
 *
 * 以 deviceId 为键处理,返回合并后列表与它是否与本地不同(不同则由调用方回写)。
 */

/** 合并两侧墓碑:按 deviceId 取 at 最大者,结果按 deviceId 排序;与排序后的本地墓碑不同即视为有变化。 */
fun mergeRemovedDevices(
    local: List<RemovedDevice>, remote: List<RemovedDevice>,
): Pair<List<RemovedDevice>, Boolean> {
    // Local tombstones go in first, so on an equal at the local one stays. For example, local A@5
    // and remote A@9 give A@9 and changed=true.
    val map = LinkedHashMap<String, RemovedDevice>()
    for (d in local + remote) {
        val prev = map[d.deviceId]
        if (prev != null && d.at <= prev.at) continue
        map[d.deviceId] = d
    }
    val merged = map.values.sortedBy { it.deviceId }
    // Duplicate ids inside local also make this comparison differ, so they count as a change.
    return merged to (merged != local.sortedBy { it.deviceId })
}

/** 移除受墓碑生效的记录:at >= 该记录 addedAt 则已被移除,过滤掉。 */
private fun dropRemoved(
    devices: List<UserDeviceRec>, removed: List<RemovedDevice>,
): List<UserDeviceRec> {
    if (removed.isEmpty()) return devices
    // A tombstone with at=100 drops a record whose addedAt is 100 or less but keeps one added at
    // 101, so a device added again after removal survives.
    val revokedAt: Map<String, Long> = removed.associate { it.deviceId to it.at }
    return devices.filter { r ->
        val at = revokedAt[r.deviceId]
        at == null || at < r.addedAt       // 未被移除,或移除早于本次入队 → 保留;否则丢弃
    }
}

/**
 * 合并本地与远端设备记录(按 deviceId)。
 * 本地记录保留,其空名称/空平台/非正 addedAt 由远端同 id 记录补齐;远端独有的记录追加到末尾。
 */
private fun mergeDeviceRecords(
    local: List<UserDeviceRec>, remote: List<UserDeviceRec>,
): Pair<List<UserDeviceRec>, Boolean> {
    val remoteById = remote.associateBy { it.deviceId }
    var changed = false
    val merged = local.map { rec ->
        val r = remoteById[rec.deviceId] ?: return@map rec
        val name = rec.name.ifEmpty { r.name }
        // An addedAt of 0 or below counts as unknown and is taken from remote, which may itself be
        // 0.
        val addedAt = if (rec.addedAt > 0L) rec.addedAt else r.addedAt
        val platform = rec.platform.ifEmpty { r.platform }
        if (name != rec.name || addedAt != rec.addedAt || platform != rec.platform) {
            changed = true
            UserDeviceRec(rec.deviceId, name, rec.pubKey, addedAt, platform)
        } else {
            rec
        }
    }.toMutableList()
    val known = merged.map { it.deviceId }.toSet()
    for (r in remote.filter { it.deviceId !in known }) {
        merged.add(r)
        changed = true
    }
    return merged to changed
}

/**
 * 合并设备列表 + removedDevices 并应用墓碑。
 *
 * 墓碑并集会过滤掉「已被移除且移除时间不早于入队时间」的设备。本函数只做纯合并。
 */
fun mergeDeviceLists(
    local: List<UserDeviceRec>, remote: List<UserDeviceRec>,
    localRemoved: List<RemovedDevice> = emptyList(),
    remoteRemoved: List<RemovedDevice> = emptyList(),
): DeviceMergeResult {
    val (removed, removedChanged) = mergeRemovedDevices(localRemoved, remoteRemoved)
    val (recs, recChanged) = mergeDeviceRecords(local, remote)
    val devices = dropRemoved(recs, removed)
    // The size check flags records dropped by tombstones, even when neither the records nor the
    // tombstones changed on their own.
    return DeviceMergeResult(devices, removed, removedChanged || recChanged || devices.size != recs.size)
}

/**
 * 一次性采纳:[local] 为 null(本地未解)只采纳 [adopted] + 合并后的墓碑;
 * 非 null 则合并二者。若本机 myDeviceId 不在列表且未被移除,则补入自己;已在则补齐本机字段。
 */
fun mergeAdopted(
    adopted: List<UserDeviceRec>, local: List<UserDeviceRec>?,
    myDeviceId: String, myPublicKeyB64: String, myPlatform: String, myName: String, now: Long,
    adoptedRemoved: List<RemovedDevice> = emptyList(),
    localRemoved: List<RemovedDevice> = emptyList(),
): DeviceMergeResult {
    val (removed, removedChanged) = mergeRemovedDevices(adoptedRemoved, localRemoved)
    // Here adopted is the base list, so changes are judged against it rather than local, and a
    // null local skips record merging entirely.
    val (merged0, recChanged) = if (local == null) adopted.toList() to false
        else mergeDeviceRecords(adopted, local)
    var merged = merged0
    var changed = removedChanged || recChanged
    // An empty myDeviceId never matches, so it is never treated as already present.
    val selfIdx = merged.indexOfFirst { it.deviceId == myDeviceId && myDeviceId.isNotEmpty() }
    if (selfIdx < 0) {
        // 本机不在列表:仅当本机不在墓碑中时补入自己(名称为空则取 id 前 6 位)。
        if (removed.none { it.deviceId == myDeviceId }) {
            merged = merged + UserDeviceRec(deviceId = myDeviceId,
                name = myName.trim().ifEmpty { myDeviceId.take(6) }, pubKey = myPublicKeyB64, addedAt = now,
                platform = myPlatform)
            changed = true
        }
    } else {
        // 本机已在:补齐本机字段(名称为空时用本机名称;平台为空则填本机平台)。
        val cur = merged[selfIdx]
        val newName = when { cur.name.isEmpty() && myName.isNotBlank() -> myName.trim(); else -> cur.name }
        val newPlatform = if (cur.platform.isEmpty()) myPlatform else cur.platform
        if (newName != cur.name || newPlatform != cur.platform) {
            merged = merged.toMutableList().also { it[selfIdx] = UserDeviceRec(cur.deviceId, newName, cur.pubKey, cur.addedAt, newPlatform) }
            changed = true
        }
    }
    // This runs after the self step, so an existing own entry whose addedAt is at or before its
    // tombstone is still dropped.
    val devices = dropRemoved(merged, removed)
    if (devices.size != merged.size) changed = true
    return DeviceMergeResult(devices, removed, changed)
}
