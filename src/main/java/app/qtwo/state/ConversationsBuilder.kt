/*
 * Merges the metadata, message and room-info maps into a sorted Conversation list. Only the keys
 * of m produce entries, so ids that exist only in msgs or info are dropped.
 */
package app.qtwo.state

import app.qtwo.protocol.Message
import app.qtwo.protocol.ServerLine

internal class ConversationsBuilder :
        suspend (Map<String, Meta>, Map<String, List<Message>>, Map<String, ServerLine.RoomInfo>) -> List<Conversation> {
        /**
         * Sorts by last-message id, newest first, with -1 standing in when there are no messages,
         * and breaks ties by id. Example: last ids 7, none and 7 put both 7s first, by id, then
         * the empty one.
         */
        override suspend fun invoke(m: Map<String, Meta>, msgs: Map<String, List<Message>>, info: Map<String, ServerLine.RoomInfo>) =
                m.map {
                        (id, mt) ->
                Conversation(
                        id,
                        id.startsWith("#"),
                        msgs[id]?.lastOrNull(),
                        mt.unread,
                        mt.invitedBy,
                        info[id]?.name,
                        info[id]?.icon,
                )
                }
                        .sortedWith(compareByDescending<Conversation> { it.last?.id ?: -1L }.thenBy { it.id })
}
