/*
 * Renders the given content unchanged inside the refresh box, adding no layout or behaviour.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** 下拉刷新容器的内容：直接渲染主体 */
@Composable
internal fun BoxScope.PullToRefreshContent(content: @Composable () -> Unit) {
    content()
}
