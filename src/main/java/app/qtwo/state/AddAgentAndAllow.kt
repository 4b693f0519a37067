/*
 * Chains repository calls so that a newly minted agent is allowlisted in a room.
 */
package app.qtwo.state

import app.qtwo.protocol.Protocol

/** Mint an agent and admit it to a room. Returns (roomName, claim). When the room differs from
 *  agentRoomName, the room is joined and agentRoomName is allowed into it first. */

internal suspend fun ChatRepository.addAgentAndAllow(roomName: String, agentRoomName: String, agentName: String): Pair<String, Protocol.AgentClaim> {
    // Equal names skip both the join and the extra allow.
    if (roomName != agentRoomName) { join(roomName); agentAllow(agentRoomName, roomName) }
    val claim = addAgent(agentName)
    // This needs the addr from the new claim, so addAgent must finish first.
    agentAllow(claim.addr, roomName)
    return roomName to claim
}
