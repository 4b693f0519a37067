/*
 * Serializable route data that holds one domain string, empty by default.
 */
package app.qtwo.ui

import kotlinx.serialization.Serializable

@Serializable
data class UseDomainRoute(val domain: String = "")
