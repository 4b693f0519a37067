/*
 * Maps epoch seconds to local day numbers; negative times round down, e.g. t = -1 gives day -1.
 */
package app.qtwo.state

/**
 * Epoch seconds -> whole days in the device's local zone. Floor division, so day N is exactly
 * the local window [N*86400,(N+1)*86400).
 */
fun localDay(epochSeconds: Long): Long {
    val t = epochSeconds + utcOffsetSeconds(epochSeconds)
    return if (t >= 0) t / 86400 else -(((-t) + 86399) / 86400)
}
