/*
 * Turns a per-item key function into a per-index one by applying it to items[index].
 */
package app.qtwo.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
