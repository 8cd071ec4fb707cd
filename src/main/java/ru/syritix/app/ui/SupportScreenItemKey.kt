package ru.syritix.app.ui

/**
 * The key lambda gets both index and item; an index outside items throws.
 */
class SupportScreenItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
