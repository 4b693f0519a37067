package app.qtwo.ui

import kotlinx.serialization.Serializable

// Serializable navigation destination for the agents screen.
@Serializable
data object AgentsRoute
