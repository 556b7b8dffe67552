/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.solvevel.shared.ui

private class SearchItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
