/*
 * Forwards FCM token refreshes to Push.token, reaching the repository through the application
 * object.
 */
package app.qtwo.android

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Registers the push token again whenever FCM issues a new one.
 */
class QtwoMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Push.token(application as QtwoApp, token)
}
