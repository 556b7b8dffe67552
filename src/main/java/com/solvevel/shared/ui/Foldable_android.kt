package com.solvevel.shared.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.launch

/**
 * Foldable / large-screen posture tracking on Android, via Jetpack WindowManager.
 *
 * While the lifecycle owner is at least STARTED, every window layout update of the current
 * activity is handed to [FoldableProbe]; [isFoldableDevice] reads the probe's result.
 */
actual fun isFoldableDevice(): Boolean = FoldableProbe.foldableDevice

@Composable
actual fun ObserveFoldableDevice() {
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
