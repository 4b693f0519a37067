/*
 * Creates the notification channel and initialises Firebase by hand from built-in options when no
 * instance exists yet. It then fetches the FCM token asynchronously and passes it to the
 * repository. token() is shared with the messaging service, so first and refreshed tokens take the
 * same route.
 */
package app.qtwo.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import app.qtwo.state.PushToken
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Sets up Firebase Cloud Messaging and registers the device's push token
 * with the chat repository.
 */
object Push {
    const val CHANNEL = "messages"

    /**
     * True when the app ID literal is non-empty and no longer the YOUR_ placeholder. This gates
     * both start() and the activity's permission request.
     */
    val configured get() = "YOUR_FCM_APP_ID".isNotEmpty() && !"YOUR_FCM_APP_ID".startsWith("YOUR_")

    fun start(app: QtwoApp) {
        if (!configured) return
        channel(app)
        // Initialising the default FirebaseApp twice throws, so initialisation is skipped if an
        // instance already exists.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
                .setApplicationId("YOUR_FCM_APP_ID")
                .setApiKey("YOUR_FCM_API_KEY")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .build())
        }
        // On success the token goes through token(); on failure it is only logged, and nothing is
        // registered.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token(app, it) }
            .addOnFailureListener { Log.w(TAG, "no FCM token: ${it.message}") }
    }

    /** Also called when FCM hands out a new token. */
    fun token(app: QtwoApp, token: String) {
        // Tags the token with the platform name and package name before handing it to the
        // repository.
        app.repo.setPushToken(PushToken("android", app.packageName, token))
    }

    private const val TAG = "qtwo-push"

    private fun channel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Recreating an existing channel does not reset its user settings, so this can run on
        // every start.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
