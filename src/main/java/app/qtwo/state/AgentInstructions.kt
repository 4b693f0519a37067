package app.qtwo.state

import app.qtwo.protocol.Protocol

/** Builds the setup message an owner hands to an agent. */
object AgentInstructions {

    /** The setup guide the agent is told to read. */
    const val GUIDE_URL = "https://agents.example"

    /** The message the owner hands over, carrying every value the guide needs. */
    fun text(
        owner: String,
        claim: Protocol.AgentClaim,
        host: String = "chat.example",
        room: String? = null,
    ): String = """
Set yourself up as my agent on QueueTwo. Read $GUIDE_URL and follow it with these values:

Address: ${claim.addr}
Code: ${claim.code} (one use, expires in 1 hour)
Owner: $owner
Chat: ${room ?: owner}
Server: $host

Keep the code private. If you can't open web pages or run commands, tell me.
""".trimStart()
}
