/*
 * Asks the client to delete the account identified by acc.addr.
 */
package app.qtwo.state

import app.qtwo.protocol.Q2Client

internal class AccountDeletion(private val acc: Account) : suspend (Q2Client) -> Unit {
        override suspend fun invoke(client: Q2Client) = client.deleteAccount(acc.addr)
}
