/*
 * The conversation list: one entry per known conversation, newest last message first, and
 * messages kept in id order.
 */
package app.qtwo.state

import app.qtwo.protocol.Message
import app.qtwo.protocol.ServerLine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationsBuilderTest {
    /**
     * The id doubles as the message time, so a higher id is also newer.
     */
    private fun m(id: Long) = Message(id, id, "bob@x", "me@x", "t$id")

    @Test fun newestFirstTiesByIdEmptiesLast() = runBlocking {
        val meta = mapOf("zed@x" to Meta(), "bob@x" to Meta(2), "#b" to Meta(), "#a" to Meta(0, "ann@x"))
        val msgs = mapOf("bob@x" to listOf(m(7)), "#a" to listOf(m(3), m(7)), "#c" to listOf(m(9)))
        val info = mapOf("#a" to ServerLine.RoomInfo("#a", "dog", null, "Dogs"))
        val list = ConversationsBuilder()(meta, msgs, info)
        // #a and bob@x both end in message 7, and the tie puts #a first. #b and zed@x have no
        // messages and come last in id order. #c has messages but no Meta entry, so it is not
        // listed.
        assertEquals(listOf("#a", "bob@x", "#b", "zed@x"), list.map { it.id })
        // The last message is the final one in #a's list, m(7), and the room name and the word
        // "dog" come from its RoomInfo.
        assertEquals(Conversation("#a", true, m(7), 0, "ann@x", "Dogs", "dog"), list[0])
        assertEquals(Conversation("bob@x", false, m(7), 2, null), list[1])
    }

    @Test fun messagesSortById() {
        // The comparator orders messages by ascending id.
        assertEquals(listOf(1L, 2, 3), listOf(m(3), m(1), m(2)).sortedWith(MessageIdComparator()).map { it.id })
    }
}
