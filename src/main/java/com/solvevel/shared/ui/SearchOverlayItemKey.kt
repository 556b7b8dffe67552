package com.solvevel.shared.ui

// LazyColumn key 回调:按下标取出条目,交给 key 计算该条目的 key。
class SearchOverlayItemKey(
    private val key: (SearchHit) -> Any,
    private val items: List<SearchHit>,
) : (Int) -> Any {
    /**
     * The index must be valid for the same items list; otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
