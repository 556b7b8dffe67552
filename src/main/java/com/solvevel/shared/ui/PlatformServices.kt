/*
 * Android side of the platform hooks the shared UI calls: the flags and window helpers report no
 * desktop window features, setAndroidContext stores the activity for later UI actions, and the
 * biometric functions read and call through BiometricBridge.
 */
package com.solvevel.shared.ui

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity

// ─── 运行平台标识 ─────────────────────────────────────────────────────────────
// 非 Android 平台视为桌面端

fun isDesktopPlatform(): Boolean = platformLabel != "Android"

/** 运行平台名称：Android 端固定为 "Android"。 */
val platformLabel: String = "Android"

/** 恒用宽屏布局的平台（桌面端）；Android 按窗口宽度判断。 */
val alwaysWideLayout: Boolean = false

/** 云母（Mica）窗口背景：仅 Windows 11 桌面端有。 */
val micaSupported: Boolean = false

/** 自绘窗口标题栏：仅桌面端；Android 用系统状态栏。 */
val hasCustomWindowTitleBar: Boolean = false

/** 桌面端把该区域设为拖窗区；Android 原样返回。 */
fun windowDragHandle(modifier: Modifier): Modifier = modifier

/** 桌面端的最小化/最大化/关闭按钮；Android 没有窗口按钮。 */
@Composable
fun WindowCaptionButtons() {}

/** 本机型号，用作默认设备名。 */
fun platformDeviceModel(): String = Build.MODEL ?: ""

/** 平台侧交给 UI 层的 Activity（分享、剪贴板、系统选择器、打开链接用）。 */
var androidActivity: FragmentActivity? = null
    /**
     * Only code in this file can assign it, which here means only setAndroidContext.
     */
    private set

fun setAndroidContext(activity: FragmentActivity) {
    androidActivity = activity
}

// ─── 生物识别：读写 [BiometricBridge] ───────────────────────────────────────────

fun biometricAvailable(): Boolean = BiometricBridge.available
fun biometricProblem(): String = BiometricBridge.problem
fun biometricHardwarePresent(): Boolean = BiometricBridge.hardware
/**
 * reprobe is nullable, so while nothing is installed this call does nothing.
 */
fun reprobeBiometric() { BiometricBridge.reprobe?.invoke() }

/** 弹出系统生物识别框；平台侧还没接上时直接按失败回报。 */
fun requestBiometric(reason: String, onSuccess: () -> Unit, onFail: (String) -> Unit) {
    val prompt = BiometricBridge.prompt
    // Without an installed prompt the caller still hears back, through onFail with the current
    // problem text.
    if (prompt == null) onFail(BiometricBridge.problem) else prompt(reason, onSuccess, onFail)
}
