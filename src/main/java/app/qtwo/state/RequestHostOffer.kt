/*
 * Fetches the current host offer from the client by delegating to hostOffer.
 */
package app.qtwo.state

import app.qtwo.protocol.Host
import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.requestHostOffer(): Host.Offer = hostOffer()
