package com.solvevel.shared.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC

// Slim scrollbars for the app's scroll areas. Each is a thin translucent thumb,
// positioned + sized from the container's scroll state. The thumb is dimmed while
// idle and brightened while scrolling.

// Thin and unobtrusive: a 4 dp translucent pill that never exceeds the track.
private val BAR_WIDTH: Dp = 4.dp
private val BAR_MIN_HEIGHT: Dp = 28.dp

/**
 * Scrollbar for a [LazyColumn] backed by a [LazyListState]. Derived from the visible
 * items' average size, so the thumb is an estimate of scroll progress. Hidden when
 * nothing is visible or the content fits the viewport.
 */
@Composable
fun LazyScrollbar(state: LazyListState, modifier: Modifier = Modifier) {
    val info = state.layoutInfo
    val visible = info.visibleItemsInfo
    val total = info.totalItemsCount
    if (visible.isEmpty() || total <= 0) return
    val viewport = (info.viewportEndOffset - info.viewportStartOffset).coerceAtLeast(1)
    val avg = visible.sumOf { it.size }.toFloat() / visible.size
    val contentHeight = avg * total
    // Returning here also keeps maxScroll positive for the division below.
    if (contentHeight <= viewport) return // fits — no scrollbar
    val firstIndex = visible.first().index
    val fv = visible.first().offset
    // The first item's offset is negative once it is partly scrolled off, so subtracting it adds
    // the hidden part: index 3, avg 100 px, offset -40 gives 340 px.
    val firstScroll = firstIndex * avg - fv
    val maxScroll = contentHeight - viewport
    ScrollbarRail(
        fraction = (firstScroll / maxScroll).coerceIn(0f, 1f),
        thumbFraction = (viewport / contentHeight),
        isScrolling = state.isScrollInProgress,
        modifier = modifier,
    )
}

/** Vertical scrollbar for an `Modifier.verticalScroll(state)` container. */
@Composable
fun VerticalScrollbar(state: ScrollState, modifier: Modifier = Modifier) {
    val max = state.maxValue
    if (max <= 0) return
    BoxWithConstraints(modifier) {
        // Total content height is maxValue plus the viewport: viewport 800, max 1200 gives a 0.4
        // thumb.
        val viewport = constraints.maxHeight.toFloat()
        if (viewport <= 0f) return@BoxWithConstraints
        ScrollbarRail(
            fraction = (state.value.toFloat() / max),
            thumbFraction = (viewport / (max + viewport)),
            isScrolling = state.isScrollInProgress,
            modifier = Modifier.fillMaxHeight(),
        )
    }
}

/** Shared rail rendering: a thin thumb at `fraction` of the track, sized by `thumbFraction`. */
@Composable
private fun ScrollbarRail(
    fraction: Float,
    thumbFraction: Float,
    isScrolling: Boolean,
    modifier: Modifier = Modifier,
) {
    // Brightens quickly when scrolling starts and fades more slowly after it stops.
    val alpha by animateFloatAsState(
        targetValue = if (isScrolling) 0.9f else 0.42f,
        animationSpec = tween(if (isScrolling) 120 else 360),
        label = "scrollbarAlpha",
    )
    BoxWithConstraints(modifier) {
        val track = maxHeight
        if (track <= 0.dp) return@BoxWithConstraints
        // Capped at 1 so the coerceIn range below stays valid when the track is shorter than the
        // minimum thumb; coerceIn throws if its minimum exceeds its maximum.
        val minFrac = (BAR_MIN_HEIGHT / track).coerceAtMost(1f)
        val thumbH = track * thumbFraction.coerceIn(minFrac, 1f)
        // Offsetting by the remaining travel, not the full track, keeps the thumb's bottom inside
        // the track at fraction 1.
        val travel = track - thumbH
        Box(
            Modifier
                .offset(x = 0.dp, y = travel * fraction.coerceIn(0f, 1f))
                .width(BAR_WIDTH)
                .height(thumbH)
                .clip(RoundedCornerShape(2.dp))
                .background(AppC.textFaint2.copy(alpha = alpha))
        )
    }
}
