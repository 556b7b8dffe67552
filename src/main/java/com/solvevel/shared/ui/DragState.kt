package com.solvevel.shared.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State for vertical drag-to-reorder in a LazyColumn.
 *
 * Items may have different pixel heights (see [heights]). The dragged item follows the finger via
 * [dragTranslation] (`base + offset`), while the items it has passed move by [shiftFor]. Dragging near the
 * top or bottom edge auto-scrolls the list. On release ([finish]) the residual offset springs to 0 and
 * [onDropped] reports the move.
 */
class DragState {
    /** Item index currently being dragged, or -1. */
    var from: Int
        get() = fromState.intValue
        set(value) { fromState.intValue = value }
    /** Current target slot for the dragged item, or -1. */
    var to: Int
        get() = toState.intValue
        set(value) { toState.intValue = value }
    /**
     * Finger movement not yet absorbed into [base]. Written on every gesture tick and on every
     * [normalize] compensation; springs back to 0 on release.
     */
    var offset: Float
        get() = offsetState.floatValue
        set(value) { offsetState.floatValue = value }
    /** Accumulated pitch of the slots the dragged card has crossed. */
    private var base: Float
        get() = baseState.floatValue
        set(value) { baseState.floatValue = value }
    /** Raw drag/spring cell backing [from]. */
    private val fromState = mutableIntStateOf(-1)
    /** Raw drag/spring cell backing [to]. */
    private val toState = mutableIntStateOf(-1)
    /** Raw drag/spring cell backing [offset]. */
    private val offsetState = mutableFloatStateOf(0f)
    /** Raw drag/spring cell backing [base]. */
    private val baseState = mutableFloatStateOf(0f)
    /** Measured pixel height per item index, read by [pitch]. */
    val heights: SnapshotStateMap<Int, Int> = mutableStateMapOf()
    /**
     * Pixel height of the grabbed card, sampled once at drag start. [normalize] only swaps once the
     * offset passes half of it; [hysteresisPx] adds a small extra buffer so swaps don't thrash.
     */
    private var dragH = 0f
    /**
     * For example, an extraPx of 8 gives 12 px.
     */
    private val hysteresisPx: Float get() = extraPx * 1.5f
    /** Spring-settle job running after release (null when idle). */
    private var settleJob: Job? = null
    private var extraPx = 0f
    private var count = 0
    var onDropped: ((Int, Int) -> Unit)? = null
    /**
     * This must be set before finish or auto-scroll runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scope: CoroutineScope
    private var autoJob: Job? = null
    private var autoDepth = 0f
    private var autoDir = 0f
    /** Drag sub-view's visible bounds inside its own root coordinate space. */
    var topInsetPx = 0f
    var bottomInsetPx = 0f
    /** Height of the auto-scroll edge zone. */
    var edgePx = 0f
    /** Number of list items before slot 0. */
    var headerSlots = 0
    /** Drag sub-view's visible height inside its own root. */
    var viewportH = 0f
    /** Last finger Y (not observable). */
    private var fingerY = 0f
    var listState: LazyListState? = null

    private val speedStartCards = 3.0f
    private val speedDeepCards = 6.0f
    // Top auto-scroll speed, in card heights per second.
    private val speedMaxCards = 10.0f
    private val rampWindowMs = 1_600f
    /**
     * Both loops in normalize share this budget.
     */
    private val maxSwapsPerStep = 6

    internal fun reset() {
        stopAutoScroll()
        from = -1; to = -1
        offset = 0f; base = 0f
    }

    /** Slot pitch for item [k]: its measured height, or [extraPx] as a fallback. */
    private fun pitch(k: Int): Float = (heights[k]?.takeIf { it > 0 }?.toFloat()) ?: extraPx.coerceAtLeast(1f)

    /** Y shift for a non-dragged item [index] that the dragged item has passed. */
    internal fun shiftFor(index: Int): Float {
        val f = from; val t = to
        if (f < 0 || t < 0 || t == f) return 0f
        return when {
            // Moving down, items f+1..t each rise by the pitch of the slot above them; with f=2
            // and t=4, item 3 moves by -pitch(2) and item 4 by -pitch(3).
            t > f && index in (f + 1)..t -> -pitch(index - 1)
            // Moving up, items t..f-1 each drop by their own pitch.
            t < f && index in t..<f -> pitch(index)
            else -> 0f
        }
    }

    /** Y translation of the dragged item. */
    internal fun dragTranslation(): Float = base + offset

    /** Top of this item relative to the list viewport. */
    private fun LazyListItemInfo.localTop(): Float =
        (this.offset - (listState?.layoutInfo?.viewportStartOffset ?: 0)).toFloat()

    /** Map a viewport-relative finger Y to a slot index via item bounds; null if none or a header item. */
    internal fun slotUnder(y: Float): Int? {
        val ls = listState ?: return null
        val visible = ls.layoutInfo.visibleItemsInfo
        if (visible.isEmpty()) return null
        var item: LazyListItemInfo? = null
        for (it in visible) {
            val localTop = it.localTop()
            // The interval is half-open, so a pixel on a shared edge belongs only to the lower
            // item.
            if (y >= localTop && y < localTop + it.size) {
                item = it
                break
            }
        }
        if (item == null) return null
        // Negative indices are header items and map to null.
        val raw = item.index - headerSlots
        return if (raw < 0) null else raw
    }

    /** Anchor the grabbed item at [slot]'s current top, records its row height, no animation. */
    internal fun begin(slot: Int, y: Float) {
        // Cancel a still-running settle spring from the previous drag.
        settleJob?.cancel()
        settleJob = null
        from = slot
        to = slot
        offset = 0f; base = 0f
        // Gesture baseline: pure screen-relative 0 at drag start.
        fingerY = y
        val info = listState?.layoutInfo?.visibleItemsInfo?.firstOrNull { it.index == headerSlots + slot }
        // Falls back to the slot pitch when the item is not visible or reports size 0.
        dragH = if (info != null && info.size > 0) info.size.toFloat() else pitch(slot)
    }

    /** Bind params: extra item height + item count (edge math) + drop hook. */
    internal fun bindParams(extra: Float, total: Int, drop: (Int, Int) -> Unit) {
        this.extraPx = extra
        this.count = total
        this.onDropped = drop
    }

    /** Feed a finger Y; the delta since the last call moves the dragged card. */
    fun applyDrag(y: Float) {
        // Input is ignored when no drag is active.
        if (from < 0) return
        val raw = y - fingerY
        fingerY = y
        if (raw != 0f) {
            offset += raw
            normalize()
        }
    }

    /**
     * Moves the target slot while the offset is past half the dragged card (plus hysteresis), moving the
     * crossed pitch from [offset] into [base]. [maxSwapsPerStep] caps the swaps per call.
     */
    private fun normalize() {
        if (from < 0) return
        var to = to
        var swaps = maxSwapsPerStep
        val endThreshold = hysteresisPx
        val dragHeightHalf = dragH / 2f
        // up-move: target slides toward the top (to - 1)
        while (to > 0 && swaps > 0) {
            // Swaps up once offset reaches -(dragH/2 + hysteresis); with dragH 100 and extraPx 8
            // that is -62, and an offset of -70 becomes base -100, offset 30.
            val reachesEnd = offset > -dragHeightHalf - endThreshold
            if (reachesEnd) break
            val p = pitch(to - 1)
            // Subtracting p from base and adding it to offset keeps base + offset unchanged, so
            // the card does not jump when the target slot moves.
            base -= p; offset += p; to--; swaps--
        }
        // down-move: target slides toward the bottom (to + 1)
        while (to < count - 1 && swaps > 0) {
            // Swaps down once offset reaches pitch(to) - dragH/2 + hysteresis; with pitch 100,
            // dragH 100 and hysteresis 12 that is 62.
            val crossCenterDown = offset < pitch(to) - dragHeightHalf + endThreshold
            if (crossCenterDown) break
            val p = pitch(to)
            base += p; offset -= p; to++; swaps--
        }
        this.to = to
        // Physical end caps: the card can't move past the first or last slot.
        if (to <= 0 && offset < 0f) offset = offset.coerceAtLeast(-dragHeightHalf)
        if (to >= count - 1 && offset > 0f) offset = offset.coerceAtMost(dragHeightHalf)
    }

    /**
     * End the drag: spring from [offset] to 0 so the card glides into its final slot, then clear the
     * drag state and report the move.
     */
    internal fun finish() {
        stopAutoScroll()
        // Captured before launching because the coroutine clears from, to and offset.
        val f = from; val t = to; val o = offset
        if (f < 0) { reset(); return }
        val dropped = t != f
        // The hook is captured at release, so a later bindParams does not change who gets this
        // drop.
        val notify = onDropped
        settleJob = scope.launch {
            try {
                // Offsets under half a pixel skip the spring.
                if (abs(o) >= 0.5f) {
                    val anim = Animatable(o)
                    anim.animateTo(0f, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 520f)) {
                        this@DragState.offset = value
                    }
                }
                // State is cleared before notifying, so the callback sees no active drag.
                from = -1; to = -1; offset = 0f; base = 0f
                settleJob = null
            } finally {
                // Also when a new drag cancels the spring: the move is still reported.
                if (dropped) notify?.invoke(f, t)
            }
        }
    }

    /**
     * Auto-scrolls while the finger is within [edgePx] of the top or bottom of the visible area;
     * the deeper into the edge zone, the faster.
     */
    fun updateAutoScroll(y: Float) {
        // This also moves the applyDrag baseline, so a following applyDrag with the same y adds no
        // offset.
        fingerY = y
        if (viewportH <= 0f || from < 0) {
            stopAutoScroll()
            return
        }
        val edge = edgePx.coerceAtLeast(1f)
        val topEdge = topInsetPx + edge
        // Clamped so the bottom zone never starts above the top zone on a short viewport.
        val bottomLimit = (viewportH - bottomInsetPx).coerceAtLeast(topEdge) - edge
        when {
            y > bottomLimit -> {
                autoDepth = ((y - bottomLimit) / edge).coerceIn(0f, 1f)
                autoDir = 1f
            }
            y < topEdge -> {
                autoDepth = ((topEdge - y) / edge).coerceIn(0f, 1f)
                autoDir = -1f
            }
            else -> {
                autoDepth = 0f
                autoDir = 0f
            }
        }
        if (autoDepth <= 0f) stopAutoScroll() else startAutoScroll()
    }

    private fun startAutoScroll() {
        // Repeated calls while the loop runs only change autoDepth and autoDir, which the loop
        // reads each frame.
        if (autoJob?.isActive == true) return
        autoJob = scope.launch {
            var lastNanos = 0L
            var dwellMs = 0f
            while (isActive && autoDepth > 0f && from >= 0) {
                val frameNanos = withFrameNanos { it }
                // The first frame assumes 16 ms. Later gaps are clamped to 4..40 ms so a stalled
                // frame cannot cause a large jump.
                val dt = if (lastNanos == 0L) 16f else ((frameNanos - lastNanos) / 1_000_000f).coerceIn(4f, 40f)
                lastNanos = frameNanos
                // Only depth beyond halfway builds dwell, mapping depth 0.5..1 onto 0..1.
                // Otherwise dwellMs drains at real time.
                val dwell = if (autoDepth > 0.5f) (autoDepth - 0.5f) / 0.5f else 0f
                dwellMs = if (dwell > 0f) (dwellMs + dwell * dt).coerceAtMost(rampWindowMs)
                else (dwellMs - dt).coerceAtLeast(0f)
                val ramp = dwellMs / rampWindowMs
                // Speed grows from 3 to 6 cards per second with depth, then ramps toward 10 with
                // dwell. At depth 1 and dwellMs 800, the ramp is 0.5 and the speed is 8 cards per
                // second. With dragH 100 and dt 16, that is 12.8 px per frame.
                val pitchCards = speedStartCards + (speedDeepCards - speedStartCards) * autoDepth
                // Speed ramps toward speedMaxCards while the finger dwells deep in the edge zone.
                val pitchCardsPerSecond = pitchCards + (speedMaxCards - pitchCards) * ramp
                val scrollPx = autoDir * pitchCardsPerSecond * dragH.coerceAtLeast(1f) * (dt / 1000f)
                val consumed = listState?.scrollBy(scrollPx) ?: 0f
                // Stops once the list can no longer scroll, which ends the loop and clears
                // autoJob.
                if (abs(consumed) < 0.01f) break
                // The scrolled distance goes into offset so the card stays under the finger, and
                // normalize may then move the target slot.
                offset += consumed  // keep the dragged card under the finger as the list scrolls.
                normalize()
            }
            autoJob = null
        }
    }

    private fun stopAutoScroll() {
        autoDepth = 0f
        autoDir = 0f
        autoJob?.cancel()
        autoJob = null
    }
}
