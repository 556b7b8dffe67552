package com.solvevel.shared.sync

import kotlinx.serialization.Serializable

// === v2 签名信封 ===
//
// 要上传的加密包外面套一层这个信封：
//   { v, device, name, rev, ts, sig, blob }
// sig = 上传设备用自己私钥对“2|设备|名字|rev|ts|blob”的签名。
// 拉取时按 device 去受信任设备库里找公钥验签。

@Serializable
data class SyncEnvelope(
    val v: Int = 2,
    val device: String,
    val name: String,
    val rev: Long,
    val ts: Long,
    val sig: String,
    val blob: String,
)
