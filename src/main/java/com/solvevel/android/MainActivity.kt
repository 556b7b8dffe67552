/*
 * Connects the shared app module to Android. On create it initialises file storage, secure storage
 * and haptics, installs an error-log sink, boots AppState and mounts the Compose root. A polling
 * effect measures the window every 500 ms and publishes floating and multi-window flags to
 * WindowFlags. BiometricBridge gets a prompt closure that re-probes the available authenticators
 * on the main thread before showing the system dialog, and the probe runs again on each start.
 * Stopping posts a delayed lock on a shared main-looper handler, and starting cancels it.
 */
package com.solvevel.android

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.solvevel.shared.AppRoot
import com.solvevel.shared.design.initHaptic
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.storage.dataDir
import com.solvevel.shared.storage.initSecureStore
import com.solvevel.shared.storage.initStorage
import com.solvevel.shared.storage.joinPath
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.writeText
import com.solvevel.shared.ui.BiometricBridge
import com.solvevel.shared.ui.WindowFlags
import com.solvevel.shared.ui.setAndroidContext
import com.solvevel.shared.util.ErrorLog
import kotlinx.coroutines.delay

/**
 * Android 端入口。
 *
 * 它只做平台侧的事，所有界面和业务都在共享模块里：
 * - 挂载 Compose 界面
 * - 前后台切换时把锁定计时交给平台 [Handler]
 * - 接上系统的生物识别（指纹/人脸），供「快速解锁」用
 */
class MainActivity : FragmentActivity() {

    // 最近一次探测得到的可用认证器档位；0 表示不可用。
    private var lastAuthenticators = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 让界面铺到系统栏下面。
        enableEdgeToEdge()
        // 初始化共享模块的平台端口（文件存储 + 安全存储 + 触感）。
        initStorage(this)
        initSecureStore(this)
        initHaptic(this)
        // 把 Activity 交给 UI 层，让「用系统分享」之类的功能能拿到它。
        setAndroidContext(this)
        // 接上系统的生物识别：供「快速解锁」用的提示框。
        setupBiometric()
        // 被共享层兜住的异常追加写进应用数据目录里的错误日志，同时镜像进 logcat。
        // 写文件捕住异常，免得日志本身再出错。
        ErrorLog.sink = { t ->
            Log.e("solvevel", "被吞掉的异常", t)
            runCatching {
                // Reads the whole existing log and writes it back with a separator, an
                // epoch-millisecond timestamp, the throwable's string and its stack trace
                // appended. A missing file reads as null and starts from empty.
                val file = joinPath(dataDir(), "error.log")
                val old = readText(file) ?: ""
                val sep = "----${System.lineSeparator()}"
                writeText(file, "$old$sep${System.currentTimeMillis()} $t$sep${Log.getStackTraceString(t)}")
            }
        }
        // 起一次启动。
        AppState.boot()
        // ProbeFloatingWindow draws nothing; it is composed next to AppRoot only so its polling
        // effect lives as long as the content does.
        setContent {
            ProbeFloatingWindow()
            AppRoot()
        }
    }

    /** 把「是否被收进悬浮窗/分屏」实时写回共享层。 */
    @Composable
    private fun ProbeFloatingWindow() {
        var floating by remember { mutableStateOf(false) }
        var multiWin by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // The loop ends only when the composition leaves, because LaunchedEffect then cancels
            // its coroutine at the delay call.
            while (true) {
                // 拖拽收缩过程中高度/位置随时会变，持续试探才追得上。
                val view = window.decorView
                val height = view.height
                // Height is 0 before the first layout, so skipping that case keeps an unmeasured
                // window from counting as short or floating.
                if (height > 0) {
                    floating = isFloatingWindow()
                    // 分屏/自由窗口模式直接看系统标志；试探到的「矮窗口」作兜底
                    multiWin = isInMultiWindowMode || height < realScreenHeight() * 0.9f
                }
                delay(500)
            }
        }
        // Both effects are keyed on the value, so the shared flags are written only when a probe
        // result changes, not every 500 ms.
        LaunchedEffect(floating) { WindowFlags.floating = floating }
        LaunchedEffect(multiWin) { WindowFlags.multiWindow = multiWin }
    }

    /** 屏幕真实高度（含状态栏/导航栏），用来判断当前窗口是不是被收起来了。 */
    private fun realScreenHeight(): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    /**
     * 这个窗口是不是被收进悬浮窗了：窗口顶边离开屏幕顶部且底边没到屏幕底部，
     * 或者窗口同时离开了屏幕的左边和上边。
     */
    private fun isFloatingWindow(): Boolean {
        val view = window.decorView
        val viewHeight = view.height
        if (viewHeight <= 0) return false
        val loc = IntArray(2).also { view.getLocationOnScreen(it) }
        val screen = realScreenHeight()
        // 容差 40px：窗口跟屏幕差几像素不算离开边缘
        val tol = 40
        val top = loc[1]
        // Example: on a 2400 px screen, a 1200 px window at top 300 gives 300 > 40 and 1500 <
        // 2360, so it counts as floating. A full-screen window at top 0 fails both tests.
        return (top > tol && viewHeight + top < screen - tol) || (loc[0] > tol && top > tol)
    }

    /**
     * 接线 [BiometricBridge.prompt]：用原生 [BiometricPrompt]，
     * 认证器档位取最近一次 [refreshBiometric] 探测到的结果。
     */
    private fun setupBiometric() {
        BiometricBridge.prompt = { reason, onSuccess, onError ->
            // androidx 的 BiometricPrompt 只能在主线程弹出；共享层可能从后台线程调用（如账户密码关卡之后）。
            runOnUiThread {
                // 先重探一次，拿到当下真实可用的认证器档位。
                refreshBiometric()
                val effectiveAuthenticators = lastAuthenticators
                // The block runs later on the UI thread, so the activity may have finished between
                // the request and this check.
                if (isFinishing || isDestroyed) {
                    onError("界面已退出，请重新进入")
                } else if (effectiveAuthenticators == 0) {
                    onError(BiometricBridge.problem.ifBlank { "本机生物识别不可用" })
                } else {
                    // 标记认证进行中，由回调清零。
                    BiometricBridge.inFlight = true
                    BiometricBridge.dialogShown = false
                    val executor = ContextCompat.getMainExecutor(this@MainActivity)
                    val biometricPrompt = BiometricPrompt(
                        this,
                        executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                BiometricBridge.inFlight = false
                                onSuccess()
                            }

                            override fun onAuthenticationFailed() {
                                BiometricBridge.dialogShown = true
                                onError("没有识别，请再试一次")
                            }

                            // In androidx, pressing the negative button also arrives here as an
                            // error, so the account-password choice reaches the shared layer
                            // through onError.
                            override fun onAuthenticationError(errorCode: Int, msg: CharSequence) {
                                BiometricBridge.inFlight = false
                                onError(msg.toString())
                            }
                        },
                    )
                    val prompt = BiometricPrompt.PromptInfo.Builder()
                        .setTitle("解锁密码管家")
                        .setSubtitle(reason)
                        .setNegativeButtonText("用账户密码")
                        .setAllowedAuthenticators(effectiveAuthenticators) // 动态：BIOMETRIC_STRONG 或 WEAK
                        .build()
                    biometricPrompt.authenticate(prompt)
                }
            }
        }
        // The probe runs once now, so availability is known before the first prompt. reprobe lets
        // the shared layer ask for a fresh probe later.
        refreshBiometric()
        BiometricBridge.reprobe = { refreshBiometric() }
    }

    /**
     * 重新探测本机生物识别是否可用，同步写回共享层：
     * 优先 BIOMETRIC_STRONG，其次 BIOMETRIC_WEAK，都不行则记 0 并给出原因。
     */
    private fun refreshBiometric() {
        val mgr = BiometricManager.from(this)
        val strong = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        val weak = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        // STRONG is preferred when both levels succeed. The chosen constant is passed straight to
        // setAllowedAuthenticators.
        lastAuthenticators = when {
            strong == BiometricManager.BIOMETRIC_SUCCESS -> BiometricManager.Authenticators.BIOMETRIC_STRONG
            weak == BiometricManager.BIOMETRIC_SUCCESS -> BiometricManager.Authenticators.BIOMETRIC_WEAK
            else -> 0
        }
        BiometricBridge.available = lastAuthenticators != 0
        // 两档都报「无硬件」才算没有生物识别硬件
        BiometricBridge.hardware = strong != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ||
            weak != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        // Checks run in order, so an enrolment problem wins. Example: strong NONE_ENROLLED and
        // weak NO_HARDWARE yields the enrolment message.
        BiometricBridge.problem = if (BiometricBridge.available) {
            ""
        } else when {
            strong == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
                weak == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                "系统里还没有录入指纹/人脸：先去系统设置添加"
            strong == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ||
                weak == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                "本机没有可用的生物识别硬件"
            strong == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ||
                weak == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                "生物识别硬件暂不可用，稍后再试"
            else -> "本机生物识别不可用"
        }
    }

    override fun onStop() {
        super.onStop()
        // 切到后台：按设置安排一个锁定计时。
        scheduleLockOnLeave()
    }

    override fun onStart() {
        super.onStart()
        // 回到前台了：取消可能提前安排的锁定。
        handler.removeCallbacks(lockRunnable)
        // 同步生物识别的可用状态。
        refreshBiometric()
    }

    /** 根据设置安排切后台时的锁定：即时或延迟（0 表示不锁）。 */
    private fun scheduleLockOnLeave() {
        val s = SettingsStore.current
        // Example: lockOnLeave gives 400 ms; otherwise a 30 s timeout gives 30000 ms. A timeout of
        // 0 or less posts nothing.
        val delay = if (s.lockOnLeave) 400L else s.lockTimeoutSec * 1000L
        if (delay > 0) handler.postDelayed(lockRunnable, delay)
    }

    private companion object {
        /**
         * Handler and runnable live in the companion, so a recreated activity's onStart removes
         * the same Runnable object that an earlier instance posted.
         */
        val handler = Handler(Looper.getMainLooper())
        val lockRunnable = Runnable { AppState.lock() }
    }
}
