/*
 * The wire grammar's rules in Protocol: each kind of server line, escaping, and the OK payloads
 * and names the client reads or checks.
 */
package app.qtwo.protocol

import app.qtwo.protocol.ServerLine.*
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    private fun p(line: String) = Protocol.parse(line)

    @Test fun repliesAndBanner() {
        // The version is the first word, and the trailing CR LF is stripped before parsing.
        assertEquals(Banner("q2/1", "q2/1 welcome"), p("q2/1 welcome\r\n"))
        assertEquals(Banner("qtwo/2", "qtwo/2"), p("qtwo/2"))
        // A lone trailing CR is stripped too.
        assertEquals(Ok("sent 7"), p("OK sent 7\r"))
        assertEquals(Ok(""), p("OK"))
        assertEquals(Pong("keepalive"), p("PONG keepalive"))
        assertEquals(Err(403, "only addresses at x.example can create"), p("ERR 403 only addresses at x.example can create"))
        assertEquals(Err(401, ""), p("ERR 401"))
        // ERR needs a numeric code. Without one the whole line is kept as Unknown, while a code
        // with no text (the case above) gives an empty message.
        assertEquals(Unknown("ERR oops"), p("ERR oops"))
        // A command keyword the server does not send as an event is not recognised.
        assertEquals(Unknown("HELLO there"), p("HELLO there"))
    }

    @Test fun events() {
        // the body keeps a later " :" and is unescaped: \n is a line break, \\ one backslash
        assertEquals(Msg(Message(7, 100, "bob@x", "#r", "a :b\nC:\\d")), p("""MSG 7 100 bob@x #r :a :b\nC:\\d"""))
        // A non-numeric id, or too few fields (the next case), makes a MSG line Unknown rather
        // than partly read.
        assertEquals(Unknown("MSG x 100 bob@x #r :hi"), p("MSG x 100 bob@x #r :hi"))
        assertEquals(Unknown("MSG 7 100 bob@x"), p("MSG 7 100 bob@x"))
        assertEquals(Join("#r", "bob@x"), p("JOIN #r bob@x"))
        assertEquals(Part("#r", "bob@x"), p("PART #r bob@x"))
        assertEquals(Invited("#r", "ann@x", null), p("INVITED #r ann@x"))
        // The third word, the inviter, is optional and null when absent.
        assertEquals(Invited("#r", "ann@x", "me.bot@x"), p("INVITED #r ann@x me.bot@x"))
        assertEquals(Unknown("JOIN #r"), p("JOIN #r"))
        assertEquals(Knocked(Knock("#r", "bob@x", 100, "let me in")), p("KNOCKED #r bob@x 100 :let me in"))
        // With no ":" part the knock body is empty.
        assertEquals(Knocked(Knock("me@x", "bob@x", 100, "")), p("KNOCKED me@x bob@x 100"))
        assertEquals(Accepted("bob@x"), p("ACCEPTED bob@x"))
        // An extra word makes the line Unknown, so the word count must match exactly.
        assertEquals(Unknown("ACCEPTED bob@x extra"), p("ACCEPTED bob@x extra"))
        assertEquals(Typing("bob@x", "me@x", 5), p("TYPING bob@x me@x 5"))
        assertEquals(Receipt("bob@x", true, 42), p("RECEIPT bob@x read 42"))
        assertEquals(Receipt("bob@x", false, 41), p("RECEIPT bob@x delivered 41"))
        // Only the words "read" and "delivered" are accepted, mapping to true and false.
        assertEquals(Unknown("RECEIPT bob@x seen 42"), p("RECEIPT bob@x seen 42"))
        // "-" stands for an absent field and reads as null.
        assertEquals(RoomInfo("#r", null, null, null), p("ROOMINFO #r - -"))
        assertEquals(RoomInfo("#r", "dog", "ann@x", "Dog Club"), p("ROOMINFO #r dog ann@x :Dog Club"))
    }

    @Test fun listDataLines() {
        assertEquals(Device(3, "android", "app.qtwo", "abcd", 1700), p("DEVICE 3 android app.qtwo abcd 1700"))
        assertEquals(Unknown("DEVICE x android app.qtwo abcd 1700"), p("DEVICE x android app.qtwo abcd 1700"))
        // The timestamp and hosted= field are parsed, and "-" makes either one null.
        assertEquals(Agent("me.bot@x", true, true, "claimed", 1700, "h.example"), p("AGENT me.bot@x claimed online 1700 hosted=h.example"))
        assertEquals(Agent("me.b@x", false, false, "pending", null, null), p("AGENT me.b@x pending offline - -"))
        // Both trailing fields may be left out, but a line without the online/offline word (the
        // next case) is Unknown.
        assertEquals(Agent("me.b@x", false, false, "expired"), p("AGENT me.b@x expired offline"))
        assertEquals(Unknown("AGENT me.b@x claimed"), p("AGENT me.b@x claimed"))
        // "knocked" reads as true and "allowed" as false.
        assertEquals(Allowed("me.bot@x", "#r", true, 1700), p("ALLOWED me.bot@x #r knocked 1700"))
        assertEquals(Allowed("me.bot@x", "bob@x", false, 1700), p("ALLOWED me.bot@x bob@x allowed 1700"))
        assertEquals(RoleDef("scribe", "yes", "Scribe", "Takes notes"), p("ROLEDEF scribe yes Scribe :Takes notes"))
        // A missing ":" description becomes an empty string.
        assertEquals(RoleDef("mute", "no", "Mute", ""), p("ROLEDEF mute no Mute"))
        assertEquals(Assigned("me.bot@x", "#r", "scribe"), p("ASSIGNED me.bot@x #r scribe"))
        assertEquals(Blocked("eve@y", 1700), p("BLOCKED eve@y 1700"))
        assertEquals(Unknown("BLOCKED eve@y"), p("BLOCKED eve@y"))
    }

    @Test fun escapeRoundTripsAndFoldsEveryLineBreakToOne() {
        // The text holds CR LF, a lone CR, a lone LF, a literal backslash-n and a final backslash.
        val text = "a\r\nb\rc\nd\\n\\"
        val wire = Protocol.escape(text)
        // Each of the three line-break forms becomes the two characters backslash-n, and each
        // backslash is doubled.
        assertEquals("""a\nb\nc\nd\\n\\""", wire)
        assertFalse('\r' in wire || '\n' in wire)
        // Unescaping gives plain LF for every break, so the CRs of the input are not restored.
        assertEquals("a\nb\nc\nd\\n\\", Protocol.unescape(wire))
        // a lone backslash before anything else stays as it is
        assertEquals("""a\tb\""", Protocol.unescape("""a\tb\"""))
    }

    @Test fun okPayloads() {
        // The count is returned only when the payload's first word is the expected list name and a
        // number follows. A different name (the next case) or "none" (the one after) gives null.
        assertEquals(3, Protocol.parseListCount("history", "history 3"))
        assertNull(Protocol.parseListCount("knocks", "history 3"))
        assertNull(Protocol.parseListCount("devices", "devices none"))
        // Rooms are split on commas and queued is read as a number. The send-only form (two cases
        // down) carries no rooms and sets the last flag.
        assertEquals(Protocol.Hello("me@x", listOf("#a", "#b"), 4, false), Protocol.parseHello("hello me@x rooms=#a,#b queued=4"))
        assertEquals(Protocol.Hello("me@x", emptyList(), 0, false), Protocol.parseHello("hello me@x rooms=- queued=0"))
        assertEquals(Protocol.Hello("me@x", emptyList(), 0, true), Protocol.parseHello("hello me@x (send-only)"))
        assertNull(Protocol.parseHello("welcome me@x"))
        assertEquals(
            listOf(Protocol.Member("ann@x", true), Protocol.Member("bob@y", false)),
            Protocol.parseWho("#r ann@x* bob@y (* = online)"),
        )
        assertEquals("ann@x" to "t0k", Protocol.parseEmailToken("account ann@x token t0k"))
        assertNull(Protocol.parseEmailToken("token t0k"))
        val dns = """dnssetup {"provider":{"name":"Caf\u00e9 \"DNS\""},"connect":{"url":"https:\/\/c.example\/go",""" +
            """"provider":"cafe"},"dashboard":{"url":"http://d.example","provider":"cafe"}}"""
        // The dashboard's http URL comes back null while its provider is kept.
        assertEquals(
            Protocol.DnsSetup("Café \"DNS\"", "https://c.example/go", "cafe", null, "cafe"),
            Protocol.parseDnsSetup(dns),
        )
        // An empty object gives all nulls. A payload without the dnssetup word (the next case)
        // gives null.
        assertEquals(Protocol.DnsSetup(null, null, null, null, null), Protocol.parseDnsSetup("dnssetup {}"))
        assertNull(Protocol.parseDnsSetup("token abc"))
    }

    @Test fun addressesRoomsEmailsAndHandles() {
        assertTrue(Protocol.isAddress("ann.b_c-d@chat.example") && Protocol.isAddress("ann@localhost"))
        // A name without @, one with a space and a domain with an empty label between dots are
        // each refused.
        assertFalse(Protocol.isAddress("ann") || Protocol.isAddress("a b@x") || Protocol.isAddress("ann@x..y"))
        assertTrue(Protocol.isRoom("#dogs") && Protocol.isRoom("#0.a-b_c"))
        // A bare "#", a name without "#" and one whose first character after "#" is "-" are each
        // refused.
        assertFalse(Protocol.isRoom("#") || Protocol.isRoom("dogs") || Protocol.isRoom("#-x"))
        assertTrue(Protocol.isEmail("ann+news@mail.example"))
        // A single-label domain is refused, as is an over-long address of 260 characters.
        assertFalse(Protocol.isEmail("ann@localhost") || Protocol.isEmail("a".repeat(250) + "@x.example"))
        // The +tag and domain are dropped, letters are lowercased and the dot becomes a hyphen.
        assertEquals("john-doe", Protocol.suggestHandle("John.Doe+news@mail.example"))
        // The Ü is dropped, the run of underscores becomes one hyphen, and the dots at both ends
        // leave no hyphen behind.
        assertEquals("ber-x", Protocol.suggestHandle("..Über__x..@y.example"))
        // The long handle is cut so that the "-bcd" part is lost, and no trailing hyphen is left
        // at the cut.
        assertEquals("a".repeat(29), Protocol.suggestHandle("a".repeat(29) + ".bcd@x.example"))
        val refused = "only addresses at chat.example can create rooms"
        // A domain is read only from a 403 ProtocolException with this wording. Code 400, another
        // 403 text or a plain IOException each give null.
        assertEquals("chat.example", Protocol.roomCreateRefusedDomain(ProtocolException(403, refused)))
        assertNull(Protocol.roomCreateRefusedDomain(ProtocolException(400, refused)))
        assertNull(Protocol.roomCreateRefusedDomain(ProtocolException(403, "blocked")))
        assertNull(Protocol.roomCreateRefusedDomain(IOException(refused)))
    }
}
