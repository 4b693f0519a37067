/*
 * ServerSettings: what the user types becomes host and port, stored ports map forward, and the
 * endpoint keeps TLS unless plaintext is allowed for a local host.
 */
package app.qtwo.state

import app.qtwo.protocol.Endpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test here builds settings directly and checks the parsed host, port and TLS flag, the
 * display text, and the endpoints that result under each config.
 */
class ServerSettingsTest {
    private val debug = AppConfig("0.1", "1", allowLocalPlaintext = true)
    /**
     * It is the same config as debug with only the local-plaintext flag off, so the endpoint
     * checks differ in that flag alone.
     */
    private val release = debug.copy(allowLocalPlaintext = false)

    @Test fun parseSplitsAValidPortOnly() {
        // The input is trimmed and lowercased before the port is split off, and the TLS flag
        // passed in is kept as given.
        assertEquals(ServerSettings("chat.example", 8080, false), ServerSettings.parse("  Chat.Example:8080 ", false))
        // 99999 is out of port range, so nothing is split: the whole text stays the host and the
        // port is 443.
        assertEquals(ServerSettings("h:99999", 443, true), ServerSettings.parse("h:99999", true))
        // With nothing before the colon there is no split either.
        assertEquals(ServerSettings(":80", 443, true), ServerSettings.parse(":80", true))
        assertEquals(ServerSettings(ServerSettings.DEFAULT_HOST, 443, true), ServerSettings.parse(" ", true))
        // A null port and 7000 both come back as 443, while 2222 is kept.
        assertEquals(listOf(443, 443, 2222), listOf(null, 7000, 2222).map(ServerSettings::storedPort))
        // Port 80 is left out of the display text, but 2222 is shown.
        assertEquals("chat.example", ServerSettings("chat.example", 80).display)
        assertEquals("chat.example:2222", ServerSettings("chat.example", 2222).display)
    }

    @Test fun endpointsKeepTlsUnlessALocalHostMayGoPlain() {
        assertEquals(listOf(Endpoint("chat.example", 443, true, websocket = true)), ServerSettings("Chat.Example").endpoints(debug))
        // Plaintext is allowed only here, where the host is local and the config is debug; the
        // endpoint also drops websocket.
        assertEquals(Endpoint("10.0.2.2", 2222, false, websocket = false), ServerSettings("10.0.2.2", 2222, false).endpoints(debug)[0])
        assertTrue(ServerSettings("10.0.2.2", 2222, false).endpoints(release)[0].tls)
        assertTrue(ServerSettings("chat.example", 2222, false).endpoints(debug)[0].tls)
        // The host is trimmed and case-folded before it is checked as local.
        assertTrue(ServerSettings.plaintextAllowed(" LocalHost ", debug))
        assertFalse(ServerSettings.plaintextAllowed("localhost", release))
    }
}
