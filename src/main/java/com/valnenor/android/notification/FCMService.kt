/*
 * Turns incoming Firebase data payloads into Android notifications and keeps the push token
 * registered with the backend. Payloads are sorted by key. An "alert" payload becomes a dashboard
 * notification. A "message" payload is either a bot call invitation, which becomes a call
 * notification with a join action, or a chat message, which is cached per channel in
 * AppState.messagesByChannel before the per-channel notifications are refreshed. Both notification
 * paths hand the builder to a Glide target that loads the sender's avatar. The shared AppState
 * fields openChannelId, requestCode and messagesByChannel link this service to the rest of the
 * app.
 */
package com.valnenor.android.notification

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.chat.ui.AuthHeaderProvider
import app.chat.ui.MarkdownParser
import app.chat.ui.MultiMessageIconTarget
import app.chat.ui.NotificationHelper
import app.chat.ui.SingleMessageIconTarget
import app.chat.ui.NotificationSetupCallback
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.BotMessage
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.squareup.moshi.Moshi

class FCMService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: com.google.firebase.messaging.RemoteMessage) {

        val notificationHelper = NotificationHelper

        if (remoteMessage.data.containsKey("alert")) {
            val alert = Moshi.Builder().build().adapter(Alert::class.java).fromJson(remoteMessage.data["alert"]!!)

            // No alert notification is shown when the alert's channel is the one currently open.
            if (alert?.channelId == AppState.openChannelId) return

            val alertString = MarkdownParser.replaceTimestamps(alert!!.text!!)

            // Title and body are split at the first colon: "Alice: see: this" gives title "Alice"
            // and body "see: this". With no colon, both parts are the whole trimmed string.
            val alertTitle = alertString.substringBefore(":").trim()
            val alertTextRaw = alertString.substringAfter(":").trim()

            val dashboardIntent = Intent(this, DashboardActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("ALERT_EXTRA", alert)
            }

            // The channel id is the request code, so each channel gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras when a later alert comes in for the same
            // channel.
            val dashboardPending = PendingIntent.getActivity(this, alert.channelId!!.toInt(), dashboardIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(this, "as_default_channel")
                    .setSmallIcon(R.drawable.ic_status_bar_icon)
                    .setContentTitle(alertTitle)
                    .setContentText(alertTextRaw)
                    .setStyle(NotificationCompat.BigTextStyle())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setContentIntent(dashboardPending)
                    .setAutoCancel(true)

            // The counter is bumped before it is read below, so each alert passes a new
            // requestCode value as the first Message argument.
            AppState.requestCode += 1

            // The avatar URL uses the first author's id. It is loaded with the auth headers from
            // AuthHeaderProvider.
            val model = ASNetwork.baseUrl + "user.image.get?user_id=" + alert.authors!![0].id + "&image_class=medium"
            val glideUrl = GlideUrl(model, AuthHeaderProvider(this))

            Glide.with(this).asBitmap()
                    .load(glideUrl)
                    .placeholder(R.drawable.ic_profile)
                    .centerCrop()
                    .into(SingleMessageIconTarget(context = this, message = Message(AppState.requestCode.toLong(), alertTitle, -1L, alertTextRaw, null, emptyList(), 0L), builder = builder))

        } else if (remoteMessage.data.containsKey("message")) {
            val message = Moshi.Builder().build().adapter(Message::class.java).fromJson(remoteMessage.data["message"]!!)

            val sharedPrefs = getSharedPreferences(packageName, android.content.Context.MODE_PRIVATE)
            // A missing preference or a null SharedPreferences both end up as an empty string,
            // which the next check treats as "no user".
            val userJSON = sharedPrefs?.getString("USER_PREF", "") ?: ""

            if (userJSON.isBlank()) return

            val loggedInUser = Moshi.Builder().build().adapter(User::class.java).fromJson(userJSON)
            // Messages sent by the logged-in user never produce a notification.
            if (message?.userId == loggedInUser?.id) return

            if (message?.type == 5) {
                // fromJsonValue maps the already parsed content object, not a JSON string.
                val botMessage = Moshi.Builder().build().adapter(BotMessage::class.java).fromJsonValue(message.content)
                val currentUser = Moshi.Builder().build().adapter(User::class.java).fromJson(userJSON)

                // Only "bot.start_call" events started by someone other than the current user
                // notify. Any other type 5 message is dropped without a notification.
                if (botMessage?.i18n?.key == "bot.start_call" && botMessage.i18n?.params?.userId != currentUser?.id) {
                    val newBotMessage = Moshi.Builder().build().adapter(BotMessage::class.java).fromJsonValue(message.content)
                    val messageTitle = getString(R.string.call_notification_title, newBotMessage?.i18n?.params?.userName)
                    // Direct messages use the one-on-one body. Other messages use the body that
                    // includes the channel name.
                    val messageBody = if (message.isDirectMessage == true) getString(R.string.call_notification_body_one_on_one) else getString(R.string.call_notification_body, message.channelName)

                    // The android.resource URI points at the bundled raw call sound, which
                    // setSound attaches to the notification.
                    val soundUri = Uri.parse("android.resource://$packageName/${R.raw.call_notification}")

                    // This Alert is built only so createContentIntent has a channel and message id
                    // to open.
                    val alert = Alert(message.channelId!!, message.id!!, null)
                    // Removing "/api/v1/" from the base URL leaves the server root, to which the
                    // channel path is appended. The query then adds the call hash, the server
                    // address and the user token.
                    val deepLink = Uri.parse(ASNetwork.baseUrl.replace("/api/v1/", "") + "/channel/" + message.channelId + "?meeting=" + newBotMessage?.i18n?.params?.callHash + "&address=" + newBotMessage?.i18n?.params?.serverAddress + "&token=" + notificationHelper.getUserToken(this))

                    // The join action sends a broadcast to NotificationEventReceiver with request
                    // code 304 and the deep link in MEETING_URL_EXTRA. The receiver opens that
                    // link and cancels notification id 304.
                    val builder = NotificationCompat.Builder(this, "as_call_channel")
                            .setSmallIcon(R.drawable.ic_status_bar_icon)
                            .setContentTitle(messageTitle)
                            .setContentText(messageBody)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                            .setSound(soundUri)
                            .setContentIntent(notificationHelper.createContentIntent(this, alert))
                            .addAction(androidx.core.app.NotificationCompat.Action.Builder(com.valnenor.android.R.drawable.ic_phone, getString(R.string.join_call_label), PendingIntent.getBroadcast(this, 304, Intent(this, NotificationEventReceiver::class.java).apply { action = "com.valnenor.android.JOIN_NOTIFICATION_ACTION"; putExtra("MEETING_URL_EXTRA", deepLink) }, PendingIntent.FLAG_UPDATE_CURRENT)).build())
                            .setAutoCancel(true)

                    // The avatar shown is the caller's, taken from the bot message params, not the
                    // message author's.
                    val model = ASNetwork.baseUrl + "user.image.get?user_id=" + newBotMessage?.i18n?.params?.userId + "&image_class=medium"
                    val glideUrl = GlideUrl(model, AuthHeaderProvider(this))

                    Glide.with(this).asBitmap()
                            .load(glideUrl)
                            .placeholder(R.drawable.ic_profile)
                            .centerCrop()
                            .into(MultiMessageIconTarget(context = this, messages = listOf(message.copy(channelId = 304L)), builder = builder))
                }
            } else {
                // Chat messages for the open channel are neither cached nor notified.
                if (message?.channelId == AppState.openChannelId) return

                // The channel's list is created on its first message, and the message is appended
                // before showMessageNotifications runs for that channel.
                AppState.messagesByChannel.getOrPut(message?.channelId!!) { ArrayList() }.add(message)

                notificationHelper.showMessageNotifications(this, message.channelId!!)
            }
        }
    }

    /**
     * The previous token is read before it is overwritten, so firebaseConnect receives both the
     * old and the new token. apply() writes the preference asynchronously.
     */
    override fun onNewToken(token: String) {
        val sharedPrefs = getSharedPreferences(packageName, android.content.Context.MODE_PRIVATE)

        val oldToken = sharedPrefs.getString("FCM_TOKEN", "")

        val editor = sharedPrefs.edit()
        editor.putString("FCM_TOKEN", token)
        editor.apply()

        ASNetwork.firebaseConnect(token, oldToken, callback = NotificationSetupCallback(null))
    }

    /**
     * Dropped-message events are not handled.
     */
    override fun onDeletedMessages() {

    }

    /**
     * Upstream send errors are ignored.
     */
    override fun onSendError(msgId: String, exception: Exception) {

    }
}
