/*
 * Turns a per-item content type function into one that takes an index, and the result may be null.
 */
package app.qtwo.ui

private class ItemContentTypeLambda(
    private val contentType: (ChatItem) -> Any?,
    private val items: List<ChatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
