/*
 * Turns a per-item contentType function into a per-index one by applying it to items[index].
 */
package app.qtwo.ui

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
