package com.solvevel.shared.ui

/**
 * items() 默认的 contentType 回调:任何条目都返回 null。
 */
val SearchOverlayDefaultContentType: (Any?) -> Any? = { null }
