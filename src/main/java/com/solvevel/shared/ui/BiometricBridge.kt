/*
 * Holds one shared object through which platform code registers biometric callbacks and publishes
 * status. Shared code calls prompt and reprobe, and reads the Compose-observable flags to redraw
 * when they change.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 生物识别桥接（Android）。
 *
 * 共享侧不持有 Activity，由平台侧注册回调，共享侧只调用。
 *
 * - `prompt`：弹出生物识别框；参数为标题、`onSuccess`、`onFail`
 * - `reprobe`：可用性重探测
 * - `available`/`hardware`/`problem`：生物识别状态显示用
 * - `inFlight`：已发起一轮验证且尚未返回
 * - `dialogShown`：本轮验证弹框是否已上屏
 */
object BiometricBridge {
    /**
     * Stays null until the platform side assigns it, so callers must check for null before
     * prompting.
     */
    var prompt: ((title: String, onSuccess: () -> Unit, onFail: (String) -> Unit) -> Unit)? = null
    var reprobe: (() -> Unit)? = null
    var available by mutableStateOf(false)
    var hardware by mutableStateOf(false)
    var problem by mutableStateOf("尚未初始化")
    /** 已发起一轮验证且尚未返回。 */
    var inFlight by mutableStateOf(false)
    /** 本轮验证弹框是否已上屏。 */
    var dialogShown by mutableStateOf(false)
}
