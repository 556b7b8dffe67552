package com.solvevel.shared.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.launch

/**
 * Foldable / large-screen posture tracking on Android, via Jetpack WindowManager.
 *
 * While the lifecycle owner is at least STARTED, every window layout update of the current
 * activity is handed to [FoldableProbe]; [isFoldableDevice] reads the probe's result.
 */
fun isFoldableDevice(): Boolean = FoldableProbe.foldableDevice

@Composable
fun ObserveFoldableDevice() {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Keyed on context and owner, so a new activity or lifecycle owner restarts collection on the
    // new window.
    DisposableEffect(context, owner) {
        // Without an activity there is no window to observe.
        val activity = context as? Activity ?: return@DisposableEffect onDispose { }
        val tracker = WindowInfoTracker.getOrCreate(activity)
        // The job runs in the owner's scope rather than the composition's, so it must be cancelled
        // in onDispose.
        val job = owner.lifecycleScope.launch {
            // Collection stops while the owner is below STARTED and restarts when it is started
            // again.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                tracker.windowLayoutInfo(activity).collect { FoldableProbe.update(it) }
            }
        }
        onDispose { job.cancel() }
    }
}

/** 折叠屏探测结果：窗口布局里出现折叠/铰链特征即视为折叠屏设备。 */
object FoldableProbe {
    var foldableDevice: Boolean by mutableStateOf(false)
        private set

    fun update(info: WindowLayoutInfo) {
        foldableDevice = info.displayFeatures.any { it is FoldingFeature }
    }
}
