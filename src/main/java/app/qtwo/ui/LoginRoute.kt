package app.qtwo.ui

import kotlinx.serialization.Serializable

/** The sign-in screen. */
@Serializable
data object LoginRoute
