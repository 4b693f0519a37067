package app.qtwo.state

import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Short time label in the device's current zone and locale.
 */
fun formatShortTime(epochSeconds: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT)
        .format(Date(epochSeconds * 1000))

/** The device's UTC offset at `epochSeconds`, in seconds (+03:00 -> 10800). */
fun utcOffsetSeconds(epochSeconds: Long): Int =
    TimeZone.getDefault().getOffset(epochSeconds * 1000) / 1000

/**
 * Medium-length date label in the device's current zone and locale.
 */
fun formatDay(epochSeconds: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM)
        .format(Date(epochSeconds * 1000))
