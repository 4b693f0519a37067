package app.qtwo.ui

/** One run of inline markdown text with its formatting and optional link. */
data class MdSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val url: String? = null,
)
