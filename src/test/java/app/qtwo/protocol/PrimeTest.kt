/*
 * Prime's status line and the notifications read from a Prime address.
 */
package app.qtwo.protocol

import app.qtwo.protocol.Prime.Event
import app.qtwo.protocol.Prime.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrimeTest {
    @Test fun statusLine() {
        val off = Prime.parseState("prime off")!!
        assertFalse(off.on || off.available)
        assertTrue(Prime.parseState("prime off available")!!.available)
        // The fields are, in order: on, the address, the rooms split on commas, the today and
        // daily counts, and the failing flag from the last word.
        assertEquals(
            Prime.State(true, "me.prime@x", listOf("#a", "#b"), 2, 5, true),
            Prime.parseState("prime me.prime@x on rooms=#a,#b today=2 daily=5 failing"),
        )
        // "rooms=-" gives an empty list, and the closing word "ok" means not failing.
        val none = Prime.parseState("prime me.prime@x on rooms=- today=0 daily=5 ok")!!
        assertTrue(none.on && none.rooms.isEmpty() && !none.failing)
        // A line that says "on" without the counts and status word is rejected as a whole.
        assertNull(Prime.parseState("prime me.prime@x on"))
    }

    @Test fun notificationsFromPrimeOnly() {
        val p = "todo.prime@x"
        // Surrounding spaces are tolerated and the trailing period is required: without it (the
        // first null case below) nothing is read. A Done event always carries the summary "done".
        assertEquals(Event(3, Kind.Done, null, "done"), Prime.parse(p, " T-3 done (msg 12). "))
        // Only the first line of the text becomes the summary, so "by Friday" is dropped.
        assertEquals(Event(4, Kind.Assigned, "me.bot@x", "write the docs"), Prime.parse(p, "@me.bot@x T-4: write the docs\nby Friday"))
        assertEquals(Event(4, Kind.Fix, "me.bot@x", "tests fail"), Prime.parse(p, "@me.bot@x T-4 isn't done yet. tests fail"))
        // When nothing follows "isn't done yet." on its line, the summary falls back to "asked to
        // fix it".
        assertEquals(Event(4, Kind.Fix, "me.bot@x", "asked to fix it"), Prime.parse(p, "@me.bot@x T-4 isn't done yet. \nsee above"))
        assertEquals(Event(4, Kind.Late, "me.bot@x", "late, reminded"), Prime.parse(p, "@me.bot@x T-4 was due at 10:00"))
        assertEquals(Event(4, Kind.Cancelled, "me.bot@x", "cancelled"), Prime.parse(p, "@me.bot@x T-4 is cancelled"))
        assertNull(Prime.parse(p, "T-3 done (msg 12)"))
        // The same text from an address other than p gives no event.
        assertNull(Prime.parse("bob@x", "T-3 done (msg 12)."))
    }
}
