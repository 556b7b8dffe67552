package com.solvevel.shared.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 窗口状态,纯内存状态(不持久化)。
 * - floating    :浮窗模式
 * - multiWindow :多窗口模式
 */
object WindowFlags {
    /**
     * These flags are Compose state, so composables reading them recompose when they change.
     */
    var floating: Boolean by mutableStateOf(false)
    var multiWindow: Boolean by mutableStateOf(false)
    /** floating 或 multiWindow 任一为真时为 true */
    val smallTop: Boolean get() = floating || multiWindow
}
