/*
 * Turns a per-item key function into one that takes an index, so an out-of-range index throws.
 */
package app.qtwo.ui

private class ItemKeyLambda(
    private val key: (ChatItem) -> Any,
    private val items: List<ChatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
