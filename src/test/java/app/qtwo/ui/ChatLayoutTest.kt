/*
 * How a chat is laid out and its text marked up: day separators and sender runs, day labels,
 * initials, block and inline markdown.
 */
package app.qtwo.ui

import app.qtwo.protocol.Message
import app.qtwo.ui.ChatItem.Day
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatLayoutTest {
    @Test fun daysAndRuns() {
        fun m(id: Long, t: Long, from: String) = Message(id, t, from, "#r", "x")
        // m2 is exactly the run gap after m1, m3 one second more; m5 is a new day soon after m4
        val (m1, m2, m3) = listOf(m(1, 0, "ann@x"), m(2, 300, "ann@x"), m(3, 601, "ann@x"))
        val (m4, m5) = listOf(m(4, 900, "me@x"), m(5, 1010, "me@x"))
        assertEquals(
            listOf(
                Day(0, 0), ChatItem.Msg(m1, false, true, false), ChatItem.Msg(m2, false, false, true),
                ChatItem.Msg(m3, false, true, true), ChatItem.Msg(m4, true, true, true),
                Day(1, 1010), ChatItem.Msg(m5, true, true, true),
            ),
            layoutChat(listOf(m1, m2, m3, m4, m5), "me@x") { it / 1000 },
        )
        assertEquals(listOf("Today", "Yesterday", "Jan 1"), listOf(5L, 4, 1).map { dayLabel(it, 5) { "Jan 1" } })
        assertEquals(listOf("#", "JD", "A", "?"), listOf("#dogs", "john.doe@x", "ann@x", "._@x").map(::initials))
    }

    @Test fun blocks() {
        assertEquals(
            listOf(
                MdBlock.Text(listOf(MdSpan("Plan", bold = true), MdSpan("\n\u2022 eggs\n  \u2022 milk\n#dogs"))),
                MdBlock.Code("val x = 1\n  y"),
                MdBlock.Text(listOf(MdSpan("Done"))),
            ),
            parseMarkdown("## Plan\n- eggs\n  * milk\n#dogs\n```kotlin\nval x = 1\n  y\n```\nDone"),
        )
        // an unclosed fence is prose
        assertEquals(listOf(MdBlock.Text(listOf(MdSpan("```\nx")))), parseMarkdown("```\nx"))
    }

    @Test fun inlineSpans() {
        assertEquals(
            listOf(
                MdSpan("a*b", code = true), MdSpan(" "), MdSpan("b", bold = true), MdSpan(" "),
                MdSpan("i", italic = true), MdSpan(" "), MdSpan("l", url = "https://l.example"),
                MdSpan(" 2 ** 3 [no](ftp://f) xhttps://y.example"),
            ),
            parseInline("`a*b` **b** *i* [l](https://l.example) 2 ** 3 [no](ftp://f) xhttps://y.example"),
        )
        val u = "https://a.example/x?q=1"
        assertEquals(listOf(MdSpan("see "), MdSpan(u, url = u), MdSpan("!. (or "), MdSpan(u, url = u), MdSpan(")")),
            parseInline("see $u!. (or $u)"))
    }
}
