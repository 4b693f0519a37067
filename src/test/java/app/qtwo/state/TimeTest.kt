/*
 * Local days and time labels follow the device's zone: a day starts at local midnight, also
 * before 1970.
 */
package app.qtwo.state

import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeTest {
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    /**
     * The test changes the JVM-wide default zone and locale, so both are restored to keep other
     * tests in the same JVM unaffected.
     */
    @After fun restore() { TimeZone.setDefault(zone); Locale.setDefault(locale) }

    @Test fun localDayAndLabelsUseTheDeviceZone() {
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"))
        // In GMT+3, local day 1 starts at 21:00 UTC, which is 75,600 s, so 75,599 is still day 0.
        assertEquals(listOf(0L, 0, 1), listOf(0L, 75_599, 75_600).map(::localDay))
        assertTrue(formatShortTime(0).startsWith("3:00"))
        assertEquals("Jan 1, 1970", formatDay(0))
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
        // In GMT-5, local day 0 starts at 18,000 s. Day -1 starts at -86,400 + 18,000 = -68,400,
        // so -68,401 falls on day -2.
        assertEquals(listOf(-1L, -1, 0, -2), listOf(0L, 17_999, 18_000, -68_401).map(::localDay))
        assertEquals("Dec 31, 1969", formatDay(0))
    }
}
