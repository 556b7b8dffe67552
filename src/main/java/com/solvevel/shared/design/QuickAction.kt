package com.solvevel.shared.design

import androidx.compose.ui.graphics.vector.ImageVector

/** 快捷功能条按钮：标签 + 点击；[danger] 标记危险操作；[icon] 可选。 */
data class QuickAction(val label: String, val danger: Boolean = false, val icon: ImageVector? = null, val onClick: () -> Unit)
