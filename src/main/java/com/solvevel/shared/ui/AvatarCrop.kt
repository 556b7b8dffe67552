package com.solvevel.shared.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 头像裁剪的跨端状态：[open] 后 [source] 非空即表示裁剪界面打开，[close] 清空即关闭。
 */
object AvatarCrop {
    // 待裁剪的原图字节；null 表示未打开。
    var source by mutableStateOf<ByteArray?>(null)
        private set

    /**
     * Empty bytes are ignored, so an empty pick never opens the cropper.
     */
    fun open(bytes: ByteArray) { if (bytes.isNotEmpty()) source = bytes }
    fun close() { source = null }
}
