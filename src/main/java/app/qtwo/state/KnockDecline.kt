/*
 * Declines a knock from its sender through the client, reading this agent's own address from the
 * repository.
 */
package app.qtwo.state

import app.qtwo.protocol.Knock
import app.qtwo.protocol.Q2Client

internal class KnockDecline(
        private val knock: Knock,
        private val repository: ChatRepository,
) : suspend (Q2Client) -> Unit {
        /**
         * The target is passed only for room knocks or knocks aimed at myAddr(); otherwise null is
         * sent.
         */
        override suspend fun invoke(client: Q2Client) =
                client.decline(
                        knock.from,
                        knock.target.takeIf { knock.isRoom || knock.isForAgent(repository.myAddr()) },
                )
}
