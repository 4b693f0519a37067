/*
 * Wraps a callback and address into a no-argument action that calls onOpen(addr).
 */
package app.qtwo.ui

internal class OpenContactAction(
    private val onOpen: (String) -> Unit,
    private val addr: String,
) : () -> Unit {
    override fun invoke() {
        onOpen(addr)
    }
}
