package com.solvevel.shared.crypto

/**
 * 设备平台枚举码与显示名。
 *
 * 显示名由客户端查本地 [platformDisplayName] 映射;未知码降级显示「未知平台」。
 */

/** 平台码→显示名。未知码返回「未知平台」。后续平台只补此处与 currentPlatformCode()。 */
fun platformDisplayName(code: String): String = when (code) {
    "android" -> "Android"
    "ios" -> "iOS"
    "windows" -> "Windows"
    "linux" -> "Linux"
    "macos" -> "macOS"
    "wechat" -> "微信小程序"
    "web" -> "网页版"
    else -> "未知平台"
}
