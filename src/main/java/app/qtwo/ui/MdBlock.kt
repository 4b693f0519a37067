/*
 * Defines the two kinds of parsed markdown block.
 */
package app.qtwo.ui

// A parsed markdown block: either a code block or text made of inline spans.
interface MdBlock {
    /**
     * Code blocks hold raw text, not spans.
     */
    data class Code(val code: String) : MdBlock
    data class Text(val spans: List<MdSpan>) : MdBlock
}
