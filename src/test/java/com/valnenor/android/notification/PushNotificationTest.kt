/*
 * Drives the app's push handling from server event to visible notification under Robolectric. Each
 * test signs a user in against the stub server, has the server create a message, mention alert or
 * call, then hands the server's JSON to FCMService the way Firebase would. It then inspects what
 * the NotificationManager shadow holds. Tapping, replying, dismissing and joining go through the
 * notification's own PendingIntents, so the tests also check what those intents start or send back
 * to the server. The token tests watch the server's list of Firebase tokens for the user as a
 * token is sent, replaced and dropped on sign-out.
 */
package com.valnenor.android.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.core.app.NotificationCompat
import app.shared.AppState
import com.google.firebase.messaging.RemoteMessage
import com.valnenor.android.AppTestBase
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.model.Channel
import com.valnenor.android.websocket.ASWebSocket
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.Json
import stubs.server.Seed
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest : AppTestBase() {

    /**
     * A getter rather than a stored value, so every use asks the current test's context for the
     * manager.
     */
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    /**
     * The shadow keys notifications by Int, so a Long channel or notification id is narrowed with
     * toInt; the result is null while nothing is posted under that id.
     */
    private fun shown(id: Long) = shadowOf(manager).getNotification(id.toInt())

    /** What Firebase does with a push the server sent: hands its data to the app's FCMService. */
    private fun push(key: String, json: String) = Robolectric.setupService(FCMService::class.java)
        .onMessageReceived(RemoteMessage.Builder("app@fcm.example").addData(key, json).build())

    /**
     * Renders the message with the server's own JSON writer, giving the same data payload push()
     * passes to the service.
     */
    private fun messageJson(id: Long) = server.withState { Json.write(it.messageJson(it.message(id))) }

    /**
     * Flattens a MessagingStyle notification into "sender: text" lines so whole conversations
     * compare as lists; null when there is no notification or it has no messaging style.
     */
    private fun conversation(n: Notification?) = n?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
        ?.messages?.map { it.person?.name.toString() + ": " + it.text }

    /** The dashboard a signed-in user starts, once its channel list and websocket are up. */
    private fun signedInDashboard(): ActivityController<DashboardActivity> {
        saveSignedInUser("ann@team.example", "secret1")
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        // Both checks are needed: a non-empty channel list shows the channel load finished, and
        // the websocket check shows the live connection is up before any push arrives.
        waitUntil { controller.get().channels.isNotEmpty() && ASWebSocket.isWSInitialized() }
        return controller
    }

    /** Taps a notification while the dashboard is on top: its SINGLE_TOP intent reaches onNewIntent. */
    private fun tap(n: Notification, dashboard: ActivityController<DashboardActivity>): Channel {
        // Replays the Intent wrapped by the content PendingIntent into the existing dashboard as a
        // new intent, instead of building a second activity.
        dashboard.newIntent(shadowOf(n.contentIntent).savedIntent)
        // The channel screen is started after onNewIntent returns, so the test polls; peek leaves
        // the started intent queued for the return line below.
        waitUntil { shadowOf(dashboard.get()).peekNextStartedActivity()?.component?.className == ChannelActivity::class.java.name }
        // getSerializableExtra(String) is deprecated on newer API levels; the cast fails the test
        // if the extra is missing or is not a Channel.
        @Suppress("DEPRECATION")
        return shadowOf(dashboard.get()).peekNextStartedActivity().getSerializableExtra("CHANNEL_EXTRA") as Channel
    }

    @Test
    fun loginRegistersChannelsAndConversationOpensItsChannel() {
        // A token kept before anyone signs in; the login below is expected to send it to the
        // server for the new user.
        prefs.edit().putString("FCM_TOKEN", "token-kept").commit()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = dashboard.get()
        // The login form only appears after the splash step, so the fields are filled once its
        // button exists.
        waitUntil { activity.findViewById<View>(R.id.fragment_login_button) != null }
        activity.findViewById<EditText>(R.id.fragment_login_email_text).setText("ann@team.example")
        activity.findViewById<EditText>(R.id.fragment_login_password_text).setText("secret1")
        activity.findViewById<CheckBox>(R.id.fragment_login_keep_me_logged_checkbox).isChecked = true
        activity.findViewById<View>(R.id.fragment_login_button).performClick()
        // Signing in is done once the channel list fragment is attached and the websocket is up;
        // the notification channels are checked at that point.
        waitUntil { activity.supportFragmentManager.fragments.any { it is ChannelListFragment } && ASWebSocket.isWSInitialized() }
        assertNotNull(manager.getNotificationChannel("as_default_channel"))
        // The call channel's sound must be the bundled raw resource, addressed by package name and
        // resource id with the android.resource scheme.
        assertEquals(Uri.parse("android.resource://${context.packageName}/${R.raw.call_notification}"), manager.getNotificationChannel("as_call_channel").sound)
        // The token kept before sign-in reaches the server
        waitUntil { server.firebaseTokens("ann@team.example") == listOf("token-kept") }

        // The returned id serves twice: to build the push payload and to check the unread marker
        // after the tap.
        val id = server.postAs("cat@team.example", Seed.GENERAL, "Lunch at noon?")
        push("message", messageJson(id))
        // Waiting for a large icon, not just any notification, lets the checks below run only once
        // the posted notification carries one.
        waitUntil { shown(Seed.GENERAL)?.getLargeIcon() != null }
        val n = shown(Seed.GENERAL)
        assertEquals("as_default_channel", n.channelId)
        assertEquals(listOf("Cat Carter: Lunch at noon?"), conversation(n))
        // Exactly one action is allowed: a reply with one RemoteInput whose result key is the one
        // the reply test fills in.
        assertEquals("NOTIFICATION_REPLY_KEY", n.actions.single().remoteInputs.single().resultKey)
        assertNotNull(n.deleteIntent)
        val channel = tap(n, dashboard)
        // Compared as a pair so a failure shows both the channel id and the oldest unread id the
        // tap produced.
        assertEquals(Seed.GENERAL to id, channel.id to channel.oldestUnreadMessageId)
    }

    @Test
    fun alertPushOpensItsChannelAndPushesStayQuietWhileItIsOpen() {
        val dashboard = signedInDashboard()
        // The text holds a user link and a timestamp link; the notification is expected to show
        // the plain name and a formatted date in their place.
        server.postAs("ben@team.example", Seed.GENERAL, "[Ann Archer](user://${Seed.ANN}) can you check the draft (v2) [before](timestamp://1700000000)?")
        push("alert", server.withState { Json.write(it.alertJson(it.alerts.last())) })
        // Alert notifications are posted under AppState.requestCode rather than a channel id, so
        // the id is read back after the push.
        val id = AppState.requestCode.toLong()
        waitUntil { shown(id)?.getLargeIcon() != null }
        val n = shown(id)
        assertEquals("General", n.extras.getString(Notification.EXTRA_TITLE))
        // The timestamp link is in seconds, so the expected text formats the same instant in
        // milliseconds, with this pattern and the default locale.
        val time = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(Date(1_700_000_000_000))
        assertEquals("Ben Baker mentioned you: Ann Archer can you check the draft (v2) $time?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        assertEquals(Seed.GENERAL, tap(n, dashboard).id)
        // Starts the ChannelActivity the tap queued; while it is open, pushes for its channel must
        // not notify.
        val channel = Robolectric.buildActivity(ChannelActivity::class.java, shadowOf(dashboard.get()).nextStartedActivity).setup()
        server.postAs("ben@team.example", Seed.GENERAL, "[Ann Archer](user://${Seed.ANN}) and the budget?")
        push("alert", server.withState { Json.write(it.alertJson(it.alerts.last())) })
        // An unchanged requestCode shows the second alert did not post a new alert notification.
        assertEquals(id, AppState.requestCode.toLong())
        push("message", messageJson(server.postAs("cat@team.example", Seed.GENERAL, "Me too")))
        // No message was kept for the open channel, so there is no conversation to grow.
        assertNull(AppState.messagesByChannel[Seed.GENERAL])
        channel.pause()
    }

    @Test
    fun messagePushesJoinOneConversationWithReplyAndDismiss() {
        saveSignedInUser("ann@team.example", "secret1")
        push("message", messageJson(server.postAs("cat@team.example", Seed.GENERAL, "Lunch at noon?")))
        push("message", messageJson(server.postAs("ben@team.example", Seed.GENERAL, "Count me in")))
        // The third message comes from the signed-in user herself, so only the first two may be
        // kept.
        push("message", messageJson(server.postAs("ann@team.example", Seed.GENERAL, "Great")))
        assertEquals(2, AppState.messagesByChannel[Seed.GENERAL]?.size)
        // The conversation is rebuilt asynchronously, so the test waits for two lines before
        // comparing them.
        waitUntil { conversation(shown(Seed.GENERAL))?.size == 2 }
        assertEquals(listOf("Cat Carter: Lunch at noon?", "Ben Baker: Count me in"), conversation(shown(Seed.GENERAL)))

        val reply = shown(Seed.GENERAL).actions.single()
        // Fills an Intent with a typed answer under the action's RemoteInput, the way the system
        // delivers a reply from the notification shade.
        val answer = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence("NOTIFICATION_REPLY_KEY", "On my way") }) }
        // Sent with the answer as fill-in intent, so the reply handler can read the text through
        // RemoteInput.
        reply.actionIntent.send(context, 0, answer)
        // The reply is expected both as a "You:" line in the conversation and as a new message
        // from the user on the server.
        waitUntil { conversation(shown(Seed.GENERAL))?.size == 3 }
        assertEquals("You: On my way", conversation(shown(Seed.GENERAL))!!.last())
        assertTrue(server.withState { st -> st.messages.any { it.channelId == Seed.GENERAL && it.userId == Seed.ANN && it.content == "On my way" } })

        // The delete intent is what the system fires on a swipe-away; idling the main looper lets
        // its handler run before the next push.
        shown(Seed.GENERAL).deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        push("message", messageJson(server.postAs("cat@team.example", Seed.GENERAL, "Still there?")))
        // After dismissal the kept conversation is cleared, so the next push starts a fresh one
        // holding only the new message.
        waitUntil { conversation(shown(Seed.GENERAL)) == listOf("Cat Carter: Still there?") }
    }

    @Test
    fun callPushRingsAndJoinOpensTheMeeting() {
        saveSignedInUser("ann@team.example", "secret1")
        val ben = server.tokenFor("ben@team.example")
        // Another seeded user runs /call through the chat.command endpoint with that user's bearer
        // token; the response is closed to free the connection.
        OkHttpClient().newCall(Request.Builder().url(server.apiBase + "chat.command").header("Authorization", "Bearer $ben")
            .post(FormBody.Builder().add("channel_id", Seed.GENERAL.toString()).add("text", "/call").build()).build()).execute().close()
        // The newest server message is the one the command created; it is pushed as an ordinary
        // message and must become a call notification.
        push("message", messageJson(server.withState { it.messages.last().id }))
        // Call notifications are looked up under the fixed id 304, not the channel id.
        waitUntil { shown(304)?.getLargeIcon() != null }
        val n = shown(304)
        assertEquals("as_call_channel", n.channelId)
        assertEquals("Ben Baker is calling", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Incoming call in General", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Only the small icon of the notification under id 41 is checked.
        assertEquals(R.drawable.ic_status_bar_icon, shown(41).smallIcon.resId)

        val join = n.actions.single()
        assertEquals("Join call", join.title.toString())
        // Firing the join action and idling the main looper lets its handler start the meeting
        // view and cancel the ringing notification.
        join.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The web origin is apiBase without its "/api/v1/" suffix; only the prefix is compared
        // because the meeting value varies.
        assertTrue(view.dataString!!.startsWith(server.apiBase.removeSuffix("/api/v1/") + "/channel/${Seed.GENERAL}?meeting="))
        assertNull(shown(304))
    }

    @Test
    fun newTokenReplacesThePreviousAndSignOutDisconnectsIt() {
        // The token already kept on the device, which signing in is expected to register.
        prefs.edit().putString("FCM_TOKEN", "token-1").commit()
        val dashboard = signedInDashboard()
        waitUntil { server.firebaseTokens("ann@team.example") == listOf("token-1") }
        // A start with a remembered user creates the notification channels too
        assertNotNull(manager.getNotificationChannel("as_default_channel"))
        assertNotNull(manager.getNotificationChannel("as_call_channel"))

        // Calls onNewToken directly, as Firebase does when it issues a new token; the server must
        // end up holding only the new one and prefs must keep it.
        Robolectric.setupService(FCMService::class.java).onNewToken("token-2")
        waitUntil { server.firebaseTokens("ann@team.example") == listOf("token-2") }
        assertEquals("token-2", prefs.getString("FCM_TOKEN", ""))

        dashboard.get().findViewById<View>(R.id.drawer_sign_out_layout).performClick()
        // Signing out from the drawer must remove the user's token from the server.
        waitUntil { server.firebaseTokens("ann@team.example").isEmpty() }
    }
}
