/*
 * Adapts a per-hit contentType function to LazyColumn's index-based callback by looking each index
 * up in items.
 */
package com.solvevel.shared.ui

// LazyColumn contentType 回调:按下标取出条目,交给 contentType 计算该条目的类型。
class SearchOverlayItemContentType(
    private val contentType: (SearchHit) -> Any?,
    private val items: List<SearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
