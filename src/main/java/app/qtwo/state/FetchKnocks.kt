/*
 * Fetches the list of knocks from the client by delegating to knocks.
 */
package app.qtwo.state

import app.qtwo.protocol.Knock
import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.fetchKnocks(): List<Knock> = knocks()
