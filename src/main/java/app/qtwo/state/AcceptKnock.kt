/*
 * Passes a received knock to the client's accept call, using the repository to learn this client's
 * address.
 */
package app.qtwo.state

import app.qtwo.protocol.Knock
import app.qtwo.protocol.Q2Client

/**
 * Accept a pending knock. The knock's target is passed along only for a room knock or a knock
 * aimed at this client's own address; otherwise it is null.
 */

internal suspend fun Q2Client.acceptKnock(knock: Knock, repository: ChatRepository) {
    // Because || short-circuits, myAddr() is only queried for knocks that are not room knocks.
    accept(knock.from, knock.target.takeIf { knock.isRoom || knock.isForAgent(repository.myAddr()) })
}
