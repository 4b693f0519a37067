package app.qtwo.ui

import app.qtwo.protocol.Message

/** Max gap between two messages (seconds) for them to group into one run. */
const val RUN_GAP_SECONDS = 5 * 60L

/**
 * Transform a raw message list into render items: date separators where the day changes, and
 * first/last flags derived from run adjacency (same sender, same day, within [RUN_GAP_SECONDS]).
 * [dayOf] maps a message timestamp to a day number for comparison.
 */
fun layoutChat(msgs: List<Message>, me: String, dayOf: (Long) -> Long): List<ChatItem> {
    val out = ArrayList<ChatItem>(msgs.size + 4)
    val days = msgs.map { dayOf(it.time) }
    for (i in msgs.indices) {
        val m = msgs[i]
        val prev = msgs.getOrNull(i - 1)
        val next = msgs.getOrNull(i + 1)
        if (prev == null || days[i - 1] != days[i]) out.add(ChatItem.Day(days[i], m.time))
        val first = prev == null || !sameRun(prev, m, days[i - 1], days[i])
        val last = next == null || !sameRun(m, next, days[i], days[i + 1])
        out.add(ChatItem.Msg(m, m.from == me, first, last))
    }
    return out
}

private fun sameRun(a: Message, b: Message, dayA: Long, dayB: Long): Boolean =
    a.from == b.from && dayA == dayB && (b.time - a.time) in 0..RUN_GAP_SECONDS

/** Human day label for a separator: "Today" / "Yesterday" / [date]. [date] is called lazily. */
fun dayLabel(day: Long, today: Long, date: () -> String): String = when (day) {
    today -> "Today"
    today - 1 -> "Yesterday"
    else -> date()
}

/** Sender display pieces: local part and domain suffix. */
fun displayName(addr: String): String = addr.substringBefore('@')
fun displayDomain(addr: String): String = if (addr.contains('@')) addr.substringAfterLast('@') else ""

/** One- or two-letter initials derived from the local part. */
fun initials(addr: String): String {
    if (addr.startsWith("#")) return "#"
    val parts = displayName(addr).split('.', '-', '_').filter { it.isNotEmpty() }
    return when {
        parts.isEmpty() -> "?"
        parts.size == 1 -> parts[0].take(1).uppercase()
        else -> (parts[0].take(1) + parts[1].take(1)).uppercase()
    }
}

// ---- Lightweight markdown -------------------------------------------------

private val heading = Regex("""\s*#{1,6}\s+(.+)""")
private val bullet = Regex("""(\s*)[-*+]\s+(.*)""")
private val bareUrl = Regex("""https?://[^\s<>()\[\]]+""")

/**
 * Parse message text into block nodes: fenced ``` code blocks, heading and bullet lines, and inline
 * markup via [parseInline]. An unclosed fence renders as prose; text order is preserved.
 */
fun parseMarkdown(text: String): List<MdBlock> {
    val blocks = ArrayList<MdBlock>()
    val prose = StringBuilder()
    fun flush() {
        val t = prose.toString().trim('\n')
        if (t.isNotBlank()) blocks.add(MdBlock.Text(parseInline(t)))
        prose.clear()
    }
    val lines = text.split('\n')
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        if (line.trimStart().startsWith("```")) {
            val end = (i + 1 until lines.size).firstOrNull { lines[it].trimStart().startsWith("```") }
            if (end != null) {
                flush()
                blocks.add(MdBlock.Code(lines.subList(i + 1, end).joinToString("\n")))
                i = end + 1
                continue
            }
        }
        prose.append(blockLine(line)).append('\n')
        i++
    }
    flush()
    return blocks
}

/** Block-line pre-pass: a heading line becomes bold text; a bullet line is rebuilt from its two groups. */
private fun blockLine(line: String): String {
    heading.matchEntire(line)?.let { return "**" + it.groupValues[1].trim() + "**" }
    bullet.matchEntire(line)?.let { return it.groupValues[1] + "\u2022 " + it.groupValues[2] }
    return line
}

/**
 * Tokenize inline markdown into spans. Handles `code`, **bold**, *italic*, [label](url), and bare
 * http(s) URLs; unmatched delimiters are emitted literally. Adjacent spans sharing style merge.
 */
fun parseInline(s: String): List<MdSpan> {
    val out = ArrayList<MdSpan>()
    val plain = StringBuilder()
    var bold = false
    var italic = false
    fun emit(span: MdSpan) {
        if (span.text.isEmpty()) return
        // Merge into the previous span when only the text differs.
        val last = out.lastOrNull()
        if (last != null && last.copy(text = "") == span.copy(text = "")) {
            out[out.size - 1] = last.copy(text = last.text + span.text)
        } else out.add(span)
    }
    fun flushPlain() { if (plain.isNotEmpty()) { emit(MdSpan(plain.toString(), bold = bold, italic = italic)); plain.clear() } }
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            // inline code — no markdown inside
            c == '`' -> {
                val end = s.indexOf('`', i + 1)
                if (end > i + 1) { flushPlain(); emit(MdSpan(s.substring(i + 1, end), code = true)); i = end + 1; continue }
            }
            // bold **
            c == '*' && s.startsWith("**", i) -> {
                if (bold || s.indexOf("**", i + 2) > i + 2) {
                    flushPlain(); bold = !bold; i += 2; continue
                }
            }
            // italic * (not part of **)
            c == '*' && (
                (!italic && i + 1 < s.length && !s[i + 1].isWhitespace() && s.indexOf('*', i + 1) > i + 1) ||
                (italic && i > 0 && !s[i - 1].isWhitespace())) -> {
                flushPlain(); italic = !italic; i++; continue
            }
            // [label](url)
            c == '[' -> {
                val close = s.indexOf("](", i)
                val end = if (close > i) s.indexOf(')', close + 2) else -1
                val url = if (end > 0) s.substring(close + 2, end) else ""
                if (end > 0 && url.matches(Regex("""https?://\S+"""))) {
                    flushPlain(); emit(MdSpan(s.substring(i + 1, close), bold = bold, italic = italic, url = url))
                    i = end + 1; continue
                }
            }
            // bare http(s) URL starting at a word boundary
            c == 'h' && (s.startsWith("http://", i) || s.startsWith("https://", i)) &&
                (i == 0 || !s[i - 1].isLetterOrDigit()) -> {
                val m = bareUrl.find(s, i)
                if (m != null && m.range.first == i) {
                    val url = m.value.trimEnd('.', ',', ';', ':', '!', '?', '"', '\'')
                    flushPlain(); emit(MdSpan(url, bold = bold, italic = italic, url = url))
                    i += url.length; continue
                }
            }
        }
        plain.append(c); i++
    }
    flushPlain()
    return out
}
