package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 当前布局形态，默认 PHONE。
 *
 *  [parallel]（=平板）与 [foldableSplit]（=折叠屏）由 [form] 推出。*/
object LayoutFlags {
    /** 宽屏标记，初始为 false。*/
    val wide = mutableStateOf(false)

    /** 窗口级形态，默认 PHONE。*/
    var form: ScreenForm = ScreenForm.PHONE

    /** 平板形态。*/
    val parallel get() = form == ScreenForm.TABLET

    /** 折叠屏形态。*/
    val foldableSplit get() = form == ScreenForm.FOLDABLE
}

/** 窗口形态：手机、平板（宽屏并排）、折叠屏。 */
enum class ScreenForm { PHONE, TABLET, FOLDABLE }
