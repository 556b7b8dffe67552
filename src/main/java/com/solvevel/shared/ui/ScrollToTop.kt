package com.solvevel.shared.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameMillis

/**
 * Scrolls a LazyColumn back to the very top with a glide whose speed is
 * derived from the viewport height (V_SCREENS_PER_SEC screens per second).
 *
 * The shape is picked from the estimated distance to the top (item index
 * times the height of the first visible item, plus the scroll offset):
 *  - If the whole journey fits inside the accelerate + decelerate window,
 *    it's one smoothstep glide to the top, lasting between 220 and 700 ms.
 *  - Otherwise an accelerate-only glide runs for ACCEL_MS, the list then
 *    jumps to roughly the deceleration distance from the top, and an
 *    ease-out glide of DECEL_MS covers the rest.
 *
 * Because the distance is only an estimate, a final animateScrollToItem(0)
 * runs afterward whenever the list isn't exactly at the top yet.
 */
internal suspend fun LazyListState.glideToTop() {
    if (firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset == 0) return

    val viewportPx = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).toFloat()
    // An unmeasured viewport gives zero speed and distances, so jump instead.
    if (viewportPx <= 0f) {
        scrollToItem(0, 0)
        return
    }
    // Falls back to the viewport height when no item is visible or it measures 1 px or less, so
    // dividing by itemPx stays finite.
    val itemPx = (layoutInfo.visibleItemsInfo.firstOrNull()?.size?.toFloat()?.takeIf { it > 1f })
        ?: viewportPx
    val speedPxPerSec = viewportPx * V_SCREENS_PER_SEC
    // px covered while the speed ramps linearly between 0 and full speed over ACCEL_MS / DECEL_MS.
    val rampPx = speedPxPerSec * ACCEL_MS / 1000f / 2f
    val cruisePx = speedPxPerSec * DECEL_MS / 1000f / 2f

    if (remainingPx(itemPx) <= rampPx + cruisePx) {
        // Whole journey to the top is short: one smoothstep glide.
        val durMs = (remainingPx(itemPx) / viewportPx / (V_SCREENS_PER_SEC - 1f) * 1000f).coerceIn(220f, 700f)
        val dist = remainingPx(itemPx)
        glide(dist, durMs, accelThenDecel = false)
    } else {
        // Medium/long: accelerate first, then jump closer to the top and
        // decelerate into it.
        glide(rampPx, ACCEL_MS, accelThenDecel = true)

        if (firstVisibleItemIndex <= 0 && firstVisibleItemScrollOffset <= 0) {
            // Already reached the top exactly; nothing left to decelerate into.
        } else {
            // Jump back by at least one item, to roughly cruisePx from the top, so
            // that about cruisePx is left for the deceleration phase.
            val targetItem = (cruisePx / itemPx).toInt().coerceAtMost(firstVisibleItemIndex - 1)
                .coerceAtLeast(0)
            // Index 0 skips the jump and the glide covers the whole remaining estimate.
            if (targetItem > 0) scrollToItem(targetItem, 0)

            // Ease out over the remaining distance to the top.
            glide(remainingPx(itemPx), DECEL_MS, accelThenDecel = false, easeOut = true)
        }
    }
    // The distance is estimated from one item's size, so the glides can stop short.
    if (!(firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset == 0)) {
        animateScrollToItem(0, 0)
    }
}

private const val ACCEL_MS = 520f
private const val DECEL_MS = 680f
private const val V_SCREENS_PER_SEC = 6f

private fun LazyListState.remainingPx(itemPx: Float) =
    (firstVisibleItemIndex * itemPx + firstVisibleItemScrollOffset).coerceAtLeast(0f)

/**
 * Scrolls up by [total] px over [ms] milliseconds, advancing the eased
 * amount each frame via scrollBy, with one of three easing shapes:
 * - accelThenDecel false, easeOut false: symmetric smoothstep ease-in-out.
 * - accelThenDecel true: quadratic ease-in (accelerate only).
 * - easeOut true: quadratic ease-out (decelerate only).
 * Stops early once the list reaches the top.
 */
private suspend fun LazyListState.glide(
    total: Float,
    ms: Float,
    accelThenDecel: Boolean,
    easeOut: Boolean = false,
) {
    if (total <= 0f) return
    val start = withFrameMillis { it }
    var done = 0f
    while (true) {
        // Clamping t makes the last frame land exactly on total.
        val t = ((withFrameMillis { it } - start) / ms).coerceIn(0f, 1f)
        val progress = when {
            accelThenDecel -> t * t
            easeOut -> 1f - (1f - t) * (1f - t)
            else -> t * t * (3f - 2f * t)
        }
        val target = progress * total
        val inc = target - done
        // Negative deltas scroll toward the top. A frame with no progress is skipped.
        if (inc > 0f) scrollBy(-inc)
        done = target
        // Ends early at the top, where further scrollBy calls would move nothing.
        if (t >= 1f || (firstVisibleItemIndex == 0 && firstVisibleItemScrollOffset == 0)) break
    }
}
