package com.solvevel.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 「Mica 云母」视觉：Android 上没有，[active] 恒为 false，其余方法原样返回输入或 1f。*/
object Mica {
    /** 恒返 false。*/
    val active: Boolean get() = false

    /** 恒返 1f。*/
    @Composable fun tintAlpha(): Float = 1f

    /** 原样返回传入颜色。*/
    @Composable fun innerSurface(color: Color): Color = color

    /** 原样返回传入颜色。*/
    @Composable fun translucentBase(color: Color): Color = color
}
