/*
 * Handles the broadcasts that notification actions send. Join opens the meeting deep link in a new
 * task and cancels call notification 304. Reply posts the typed text as the stored user and passes
 * the outcome to ReplyCallback. Delete drops that channel's cached messages from
 * AppState.messagesByChannel, the same map FCMService fills.
 */
package com.valnenor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.shared.AppState
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.User
import com.squareup.moshi.Moshi
import org.json.JSONArray

class NotificationEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "com.valnenor.android.JOIN_NOTIFICATION_ACTION" -> {
                @Suppress("DEPRECATION")
                val meetingURL = intent.getParcelableExtra<Uri>("MEETING_URL_EXTRA")

                val viewIntent = Intent(Intent.ACTION_VIEW, meetingURL)
                // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a receiver
                // context, not from an activity.
                viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.startActivity(viewIntent)
                NotificationManagerCompat.from(context!!).cancel(304)
            }
            "com.valnenor.android.REPLY_NOTIFICATION_ACTION" -> {
                @Suppress("DEPRECATION")
                val alert = intent.getSerializableExtra("ALERT_EXTRA") as Alert?

                val remoteInputResults = RemoteInput.getResultsFromIntent(intent)
                // The reply text is read from the RemoteInput results under
                // "NOTIFICATION_REPLY_KEY".
                val replyText = remoteInputResults?.getString("NOTIFICATION_REPLY_KEY")

                // A missing or whitespace-only reply returns before anything is sent.
                if (replyText.isNullOrBlank()) return

                val userJSON = context?.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)?.getString("USER_PREF", "") ?: ""

                if (userJSON.isBlank()) return

                val loggedInUser = Moshi.Builder().build().adapter(User::class.java).fromJson(userJSON)
                // The stored user's token is installed on the network client before the post, so
                // the request is made as that user.
                ASNetwork.addTokenInterceptor(loggedInUser?.token!!)
                ASNetwork.postMessage(alert?.channelId!!, replyText, null, JSONArray(), ReplyCallback(context = context, alert = alert!!, reply = replyText))
            }
            "com.valnenor.android.DELETE_NOTIFICATION_ACTION" -> {
                // The next message for this channel starts a new list through getOrPut in
                // FCMService.
                @Suppress("DEPRECATION")
                val alert = intent.getSerializableExtra("ALERT_EXTRA") as Alert?

                AppState.messagesByChannel.remove(alert?.channelId)
            }
        }
    }
}
