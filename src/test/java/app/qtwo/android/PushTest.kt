/*
 * Job 13: an FCM token reaches the chat server as DEVICE ADD android <package> <token>, whether
 * FCM hands it over while online or before anyone has signed in.
 */
package app.qtwo.android

import androidx.test.core.app.ApplicationProvider
import app.qtwo.AppHarness
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : AppHarness() {
    private val app get() = ApplicationProvider.getApplicationContext<QtwoApp>()

    private fun registered(token: String) =
        server.devices("ann@chat.example").any { it.platform == "android" && it.appId == app.packageName && it.token == token }

    @Test fun newTokenIsRegisteredWhileOnline() {
        signIn("ann@chat.example")
        Robolectric.buildService(QtwoMessagingService::class.java).get().onNewToken("tok-online")
        waitFor { registered("tok-online") }
    }

    @Test fun tokenFromBeforeSignInIsRegisteredOnConnect() {
        Push.token(app, "tok-early")
        signIn("ann@chat.example")
        waitFor { registered("tok-early") }
    }
}
