/*
 * Orders messages by ascending id using compareTo, so equal ids compare as zero.
 */
package app.qtwo.state

import app.qtwo.protocol.Message

class MessageIdComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = a.id.compareTo(b.id)
}
