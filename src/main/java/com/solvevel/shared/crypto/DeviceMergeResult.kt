package com.solvevel.shared.crypto

/** merge 结果:(合并后设备列表, 合并后墓碑, 是否与本地不同)。实现见 DeviceListMerge.kt。 */
class DeviceMergeResult(
    val devices: List<UserDeviceRec>,
    val removedDevices: List<RemovedDevice>,
    val changed: Boolean,
)
