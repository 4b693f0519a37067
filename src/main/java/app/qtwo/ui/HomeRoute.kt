/*
 * Declares a stateless serializable singleton object that carries no arguments.
 */
package app.qtwo.ui

import kotlinx.serialization.Serializable

@Serializable data object HomeRoute
