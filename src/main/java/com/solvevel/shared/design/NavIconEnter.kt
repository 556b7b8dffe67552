package com.solvevel.shared.design

/** 某路由标签错位下来时的入场方式。 */
internal enum class NavIconEnter {
    /** 同步上投影 + 淡入 —— 首屏未选中、或选中状态未变的标签。 */
    ALIGN,

    /** OPPO 式"从渐淡的头部升起"—— 会话首屏的选中标签。 */
    ENTER,

    /** 选中状态发生切换的标签。 */
    SWITCH,
}
