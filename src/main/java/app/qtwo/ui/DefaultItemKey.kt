/*
 * Key function that ignores its argument and always returns null.
 */
package app.qtwo.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
