/*
 * Joins the target r through the client's join call and returns nothing.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.joinTarget(r: String) {
    join(r)
}
