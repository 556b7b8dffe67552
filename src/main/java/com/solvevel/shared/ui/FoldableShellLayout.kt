/*
 * Lays out the shell by window width. Below FOLD_SPLIT_MIN, only PhoneShell shows. At or above it,
 * PhoneLayout sits in a left column, and a right pane opens for any current screen whose kind is
 * not TAB. The left width and a 0-to-1 progress animate together on the same 260 ms SplitEase
 * tween: the width narrows to half the window, and the progress decides whether the pane exists.
 * lastSub keeps the last non-tab screen so the pane can still draw it while closing.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC

/** 折叠屏布局：足够宽时左侧为手机布局，非 Tab 页在右半区显示。 */
internal val foldableShellLayout: @Composable BoxWithConstraintsScope.() -> Unit = {
    val windowWidth = maxWidth
    val isExpanded = windowWidth >= FOLD_SPLIT_MIN
    val showSubSplit =
        isExpanded && currentScreen().kind != ScreenKind.TAB
    val leftWidth by
        animateDpAsState(
            if (showSubSplit) windowWidth / 2
            else windowWidth,
            tween(
                260,
                easing = SplitEase,
            ),
            label = "foldLeftW",
        )
    val subProgress by
        animateFloatAsState(
            if (showSubSplit) 1f else 0f,
            tween(
                260,
                easing = SplitEase,
            ),
            label = "foldSubP",
        )
    // 分屏收起时保留最后一个子页面，供退出动画使用
    var lastSub by
        remember {
            // Starts null, so sub stays null and no pane is drawn until a split has opened once;
            // remember keeps the value across recompositions.
            mutableStateOf<Screen?>(
                null,
            )
        }
    SideEffect {
        // SideEffect runs after each committed composition, so lastSub only follows the current
        // screen while the split is shown. Once the current screen becomes a tab, lastSub keeps
        // the old screen and sub falls back to it.
        if (showSubSplit) {
            lastSub =
                currentScreen()
        }
    }
    val sub = if (showSubSplit) currentScreen() else lastSub
    when {
        // Narrow windows use PhoneShell directly; the animated values above are still computed,
        // but nothing in this branch uses them.
        !isExpanded -> {
            PhoneShell()
        }
        else -> {
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Mica.innerSurface(
                        AppC.bg,
                    )),
                contentAlignment = Alignment.TopStart,
            ) {
                // The left column's width follows leftWidth, so in an 800dp window it eases from
                // 800dp to 400dp when a sub page opens and back to 800dp when it closes.
                Box(
                    modifier = Modifier.width(leftWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    PhoneLayout()
                }
                // The pane stays while subProgress is above zero, which covers the closing animation. It
                // is removed once subProgress reaches 0.
                if (sub !== null && subProgress > 0f) {
                    // A 1dp divider drawn on the last dp inside the left column's right edge, so
                    // it slides with leftWidth during the animation.
                    Box(
                        modifier = Modifier
                            .offset(
                                x = leftWidth - 1.dp,
                                y = 0.dp,
                            )
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(AppC.divider),
                    )
                    // 目的区用 clipToBounds 裁成只露出将占用的那一段，避免盖住左列
                    val mod = Modifier.fillMaxSize()
                        .padding(start = windowWidth / 2)
                        .offset(x = leftWidth - windowWidth / 2, y = 0.dp)
                        .clipToBounds()
                    // The pane's base start is windowWidth / 2 and it shifts right by the left
                    // column's extra width. With an 800dp window and leftWidth at 600dp, it starts
                    // at 600dp. At 400dp it sits flush at 400dp.
                    Box(
                        modifier = mod,
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Moving between two sub screens uses phonePageTransform, while a null on
                        // either side swaps with no animation. contentKey compares screens by
                        // key(), so two screens with the same key count as the same content and do
                        // not animate, and a null key maps to "none".
                        AnimatedContent(
                            targetState = sub,
                            modifier = Modifier.fillMaxSize(),
                            transitionSpec = {
                                if (this.initialState != null && this.targetState != null) phonePageTransform()
                                else EnterTransition.None togetherWith ExitTransition.None
                            },
                            label = "foldableSub",
                            contentKey = {
                                it.key()
                                    ?: "none"
                            },
                        ) { targetScreen ->
                            ScreenContent(targetScreen)
                        }
                    }
                }
            }
        }
    }
}
