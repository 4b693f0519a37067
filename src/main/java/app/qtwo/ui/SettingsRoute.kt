package app.qtwo.ui

import kotlinx.serialization.Serializable

/** The settings screen. */
@Serializable data object SettingsRoute
