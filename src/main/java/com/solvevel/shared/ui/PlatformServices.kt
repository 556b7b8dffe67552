package com.solvevel.shared.ui

// ─── 运行平台标识 ─────────────────────────────────────────────────────────────
// 非 Android 平台视为桌面端

fun isDesktopPlatform(): Boolean = platformLabel != "Android"
