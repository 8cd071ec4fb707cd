package ru.syritix.app.ui

/**
 * Every row returns null, so all rows share one content type.
 */
class SupportThreadItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // Items carry no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
