/*
 * Draws a custom window title bar, but only when hasCustomWindowTitleBar is set. The bar holds an
 * optional back button wired to Nav, then the title text, then a weighted empty box, and finally
 * WindowCaptionButtons. Both the title and the empty box are made drag handles through
 * windowDragHandle. WinCaptionButton renders one window control as a box of caption height that
 * changes colour on hover, and it draws the glyph for its kind on a 10dp Canvas.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons

/**
 * The bar and every caption button share this height, so the buttons fill the bar vertically.
 */
val WIN_CAPTION_H = 48.dp

/**
 * 自绘窗口标题栏:返回按钮 + "密码管家" 标题 + 拖窗区 + 窗口控制按钮。
 * 仅在平台使用自定义窗口标题栏时渲染。
 * [showBack]=false 时左侧为 16dp 占位;返回按钮仅在 Nav.canGoBack() 为 true 时可点击。
 */
@Composable
fun WindowCaptionBar(showBack: Boolean) {
    // Returning before composing anything means the bar takes no space on platforms that keep the
    // native title bar.
    if (!hasCustomWindowTitleBar) return
    // When showBack is true but there is no back history, the 40dp slot stays in place, so the
    // title does not shift. The button is only disabled and greyed.
    val canBack = showBack && Nav.canGoBack()
    Row(Modifier.fillMaxWidth().height(WIN_CAPTION_H)
        .background(Mica.innerSurface(AppC.chrome)),
        verticalAlignment = Alignment.CenterVertically) {
        if (showBack) {
            Box(Modifier.padding(start = 8.dp).size(40.dp)
                    .clickableNoRippleEnabled(enabled = canBack) { Nav.goBack() },
                contentAlignment = Alignment.Center) {
                // The faded tint marks the disabled state, because clicks are already blocked by
                // enabled = canBack.
                val tc = if (canBack) AppC.titleDark
                         else AppC.textFaint2.copy(alpha = 0.45f)
                Icon(AppIcons.arrowBack, "返回", Modifier.size(20.dp), tint = tc)
            }
        } else {
            // Keeps the title 16dp from the left edge when there is no back slot.
            Spacer(Modifier.width(16.dp))
        }
        // 品牌标识。
        Text("密码管家", modifier = windowDragHandle(Modifier),
            color = AppC.titleDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // 剩余空白区 = 拖窗区。
        Box(modifier = windowDragHandle(Modifier.weight(1f).fillMaxHeight()))
        // The weighted box before this call pushes the buttons to the right edge.
        WindowCaptionButtons()
    }
}

/** 单个窗口控制按钮。
 * kind:1=最小化,2=最大化,3=关闭,4=复原。
 * 视觉:46dp × 标题栏高度 + hover 底色、图标居中。*/
@Composable
fun WinCaptionButton(kind: Int, desc: String, onClick: () -> Unit) {
    // Each button has its own source. It is passed to clickable so that hover is tracked for this
    // box alone.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val bg = when {
        !hovered -> Color.Transparent
        kind == 3 -> Color(0xFFC42B1C)   // 关闭按钮 hover 红
        else -> AppC.titleDark.copy(alpha = if (AppC.isDark) 0.12f else 0.07f)
    }
    val fg = if (hovered && kind == 3) Color.White else AppC.titleDark
    Box(Modifier.width(46.dp).height(WIN_CAPTION_H).background(bg)
        .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(10.dp)) {
            // Stroke width is in pixels, while the canvas size is 10dp.
            val s = 1.2f
            val w = size.width; val h = size.height
            when (kind) {
                // 最小化:底部横线。
                1 -> drawLine(fg, Offset(0f, h - 1f), Offset(w, h - 1f), strokeWidth = s)
                // 最大化:单框。
                2 -> {
                    // A stroke is centred on the rectangle edge. Insetting by half the stroke
                    // keeps the outline inside the canvas, so with w = 10 the rectangle spans 0.6
                    // to 9.4.
                    val off = s / 2
                    drawRect(fg, topLeft = Offset(off, off),
                        size = Size(w - s, h - s), style = Stroke(width = s))
                }
                // 最大化态 = "复原" 双框图标(两框错位叠放)。
                4 -> {
                    // Each square is w - o wide. With w = 10 you get two 7×7 squares at (3,0) and
                    // (0,3), which overlap.
                    val o = 3f
                    drawRect(fg, topLeft = Offset(o, 0f), size = Size(w - o, h - o),
                        style = Stroke(width = s))
                    drawRect(fg, topLeft = Offset(0f, o), size = Size(w - o, h - o),
                        style = Stroke(width = s))
                }
                // 关闭:交叉线。
                else -> {
                    drawLine(fg, Offset(0f, 0f), Offset(w, h), strokeWidth = s)
                    drawLine(fg, Offset(w, 0f), Offset(0f, h), strokeWidth = s)
                }
            }
        }
    }
}
