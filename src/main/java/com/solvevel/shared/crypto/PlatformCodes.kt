/*
 * Holds seven lowercase string codes naming platforms, each a compile-time constant that callers
 * compare against.
 */
package com.solvevel.shared.crypto

/**
 * 平台码常量。
 */
object PlatformCodes {
    const val WECHAT = "wechat"
    const val WINDOWS = "windows"
    const val MACOS = "macos"
    const val LINUX = "linux"
    const val IOS = "ios"
    const val ANDROID = "android"
    const val WEB = "web"
}
