/*
 * Holds the app's display name, version and project address as compile-time constants.
 */
package com.solvevel.shared.util

/** 应用名称、版本与项目地址。 */
object AppInfo {
    const val NAME = "密码管家"
    const val VERSION = "1.0.0"
    const val GITHUB_URL = "https://code.example/pm-author/PasswordManager"
}
