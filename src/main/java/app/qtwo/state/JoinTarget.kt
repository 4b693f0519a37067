/*
 * Joins the target room through the client's join call and returns nothing.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal suspend fun Q2Client.joinTarget(room: String) {
    join(room)
}
