/*
 * Turns a per-item content-type function into a lookup by index; an out-of-range index throws.
 */
package com.solvevel.shared.ui

private class SearchItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
