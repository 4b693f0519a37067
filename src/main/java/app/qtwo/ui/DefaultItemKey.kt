/*
 * Item key function that returns null for every ChatItem.
 */
package app.qtwo.ui

private object DefaultItemKey : (ChatItem) -> Any? {
    override fun invoke(item: ChatItem): Nothing? = null
}
