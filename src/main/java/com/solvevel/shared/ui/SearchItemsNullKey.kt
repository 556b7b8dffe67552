/*
 * A key function that ignores its item and always returns null.
 */
package com.solvevel.shared.ui

private object SearchItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
