/*
 * Adds long-press drag reordering to a lazy list. The host modifier measures the viewport, feeds
 * pointer positions into a shared DragState and passes from and to to onDrop on release. Each item
 * modifier reads the same state to lift the dragged row and shift the others, so both must use one
 * rememberDragState result.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.haptic

/**
 * 列表项长按拖动重排：长按抓起 → 拖动时其余项让位 → 松手由 onDrop 交调用方处理
 * “第 from 位落到 to 位”。
 */
@Composable
fun rememberDragState(): DragState {
  val scope = rememberCoroutineScope()
  // The scope is attached once inside remember, so the same DragState and scope last across
  // recompositions.
  return remember { DragState().apply { this.scope = scope } }
}

@Composable
fun Modifier.dragReorderItem(state: DragState, i: Int): Modifier {
  val dragged = state.from == i
  // Any from of zero or above means a drag is in progress, and a negative from means idle.
  val pushed = state.from >= 0
  val shift = if (dragged) 0f else state.shiftFor(i)
  // 非拖动项的让位位移以弹簧动画过渡；未拖动时回 0f。
  val shiftAnim = animateFloatAsState(
    if (pushed) shift else 0f,
    animationSpec = spring(1f, 900f),
    label = "dragShift",
  )
  return this
    .zIndex(if (dragged) 1f else 0f)
    .graphicsLayer {
      if (dragged) {
        // The dragged row follows the pointer directly, without animation, and grows by three
        // percent, while zIndex 1 keeps it drawn above its neighbours.
        translationY = state.dragTranslation()
        scaleX = 1.03f
        scaleY = 1.03f
      } else {
        translationY = if (pushed) shiftAnim.value else 0f
      }
    }
    .onSizeChanged { state.heights[i] = it.height }
}

/** 列表容器侧接线：测量视口、识别长按拖动并驱动 state。 */
@Composable
fun Modifier.dragReorderHost(
  state: DragState,
  listState: LazyListState,
  count: Int,
  threshold: Float,
  onDrop: (from: Int, to: Int) -> Unit,
  edge: Dp = 88.dp,
  bottomInset: Dp = 80.dp,
  topInset: Dp = 0.dp,
  headerSlots: Int = 0,
): Modifier {
  val density = LocalDensity.current
  val latestOnDrop = rememberUpdatedState(onDrop)
  // These values are written again on every recomposition, so state always sees the current list,
  // insets and header slot count.
  state.listState = listState
  // 自动滚动边距转像素后写入 state。
  with(density) {
    state.edgePx = edge.toPx()
    state.bottomInsetPx = bottomInset.toPx()
    state.topInsetPx = topInset.toPx()
  }
  state.headerSlots = headerSlots
  // 稳定的回调包装，始终调用最新的 onDrop。
  val dropCallback = remember(latestOnDrop) {
    { from: Int, to: Int -> latestOnDrop.value(from, to) }
  }
  state.bindParams(threshold, count, dropCallback)
  return this
    .onSizeChanged { state.viewportH = it.height.toFloat() }
    .pointerInput(state, count) {
      detectDragGesturesAfterLongPress(
        onDragStart = { o ->
          state.slotUnder(o.y)?.let {
            haptic(HapticKind.TOGGLE)
            state.begin(it, o.y)
            state.updateAutoScroll(o.y)
          }
        },
        onDragEnd = { state.finish() },
        onDragCancel = { state.finish() },
        onDrag = { change, _ ->
          if (state.from >= 0) {
            // Consuming the change stops parent scrollables from also handling the move.
            change.consume()
            state.applyDrag(change.position.y)
            state.updateAutoScroll(change.position.y)
          }
        },
      )
    }
}
