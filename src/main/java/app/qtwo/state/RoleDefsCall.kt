/*
 * Fetches the role definitions from the client and returns the list unchanged.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine

internal class RoleDefsCall { suspend operator fun invoke(client: Q2Client): List<ServerLine.RoleDef> = client.roleDefs() }
