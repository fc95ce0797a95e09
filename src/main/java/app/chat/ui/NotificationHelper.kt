/*
 * Sets up notification channels and push registration, and turns the messages kept per channel
 * into conversation notifications. registerNotificationChannels creates the channels, then
 * registerPushToken sends a stored or freshly fetched token to ASNetwork.firebaseConnect.
 * showMessageNotifications reads AppState.messagesByChannel, builds a MessagingStyle notification
 * with reply and delete broadcasts to NotificationEventReceiver, then hands the builder to a Glide
 * target that posts it once the author's avatar loads or fails. avatarLoads is state shared across
 * calls, keyed by channel id, holding the latest avatar target so a newer call can cancel an older
 * one.
 */
package app.chat.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.User
import com.valnenor.android.notification.NotificationEventReceiver
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.load.model.GlideUrl
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.moshi.Moshi

object NotificationHelper {

    /**
     * On Android O and above this creates "as_default_channel" for messages and "as_call_channel"
     * with a ringtone-usage sound. Below O only the token step runs. Android keeps an existing
     * channel's sound when the same id is created again.
     */
    fun registerNotificationChannels(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = activity.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel("as_default_channel", activity.getString(R.string.messages_header), NotificationManager.IMPORTANCE_HIGH))

            val callChannel = NotificationChannel("as_call_channel", activity.getString(R.string.call_notification_body_one_on_one), NotificationManager.IMPORTANCE_HIGH)
            // The URI names the raw sound by its resource id inside this package.
            val soundUri = Uri.parse("android.resource://${activity.packageName}/${R.raw.call_notification}")
            callChannel.setSound(soundUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            manager.createNotificationChannel(callChannel)
        }
        registerPushToken(activity)
    }

    /** After a restored session: the same as after a sign-in, channels and push token. */
    fun setup(activity: DashboardActivity) = registerNotificationChannels(activity)

    /**
     * Registers the push token. A token kept by FCMService.onNewToken is sent as it is, since
     * Google's token service may never answer.
     */
    private fun registerPushToken(activity: Activity) {
        // This is the same package-named preferences file that getUserToken reads.
        val prefs = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        val storedToken = prefs.getString("FCM_TOKEN", "") ?: ""
        // A missing or blank token falls through to Firebase. The fetched token is saved before it
        // is sent, so later calls take this early branch.
        if (storedToken.isNotBlank()) {
            ASNetwork.firebaseConnect(storedToken, null, NotificationSetupCallback(activity))
            return
        }
        // Because the listener is bound to the activity, it is dropped when the activity stops,
        // and then nothing is saved or sent.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(activity) {
            prefs.edit().putString("FCM_TOKEN", it.token).apply()
            ASNetwork.firebaseConnect(it.token, null, NotificationSetupCallback(activity))
        }
    }

    /**
     * Returns null when no user is stored. Malformed JSON makes Moshi throw rather than return
     * null.
     */
    fun getUserToken(context: Context): String? {
        val userJson = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString("USER_PREF", "") ?: ""
        if (userJson.isBlank()) return null
        return Moshi.Builder().build().adapter(User::class.java).fromJson(userJson)?.token
    }

    /**
     * The request code is the channel id, so each channel gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT then swaps in the newest alert extra. A null channelId throws.
     */
    fun createContentIntent(context: Context, alert: Alert): PendingIntent {
        val intent = Intent(context, DashboardActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("ALERT_EXTRA", alert)
        }
        return PendingIntent.getActivity(context, alert.channelId!!.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Shows the messages kept for the channel as one conversation with a reply field. Dismissing
     * it drops the kept messages.
     */
    private val avatarLoads = mutableMapOf<Long, CustomTarget<Bitmap>>()

    fun showMessageNotifications(context: Context, channelId: Long) {
        val messages = AppState.messagesByChannel[channelId] ?: return
        if (messages.isEmpty()) return
        // The alert carries the first kept message's id, or -1 when that id is null.
        val alert = Alert(channelId, messages[0].id ?: -1L, null)

        val replyIntent = Intent(context, NotificationEventReceiver::class.java).apply {
            action = "com.valnenor.android.REPLY_NOTIFICATION_ACTION"
            putExtra("ALERT_EXTRA", alert)
        }
        // Reply and delete share the request code but differ in action, so they stay separate
        // PendingIntents. Long.toInt keeps only the low 32 bits, so 4294967297 becomes 1.
        val replyPending = PendingIntent.getBroadcast(context, channelId.toInt(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val remoteInput = RemoteInput.Builder("NOTIFICATION_REPLY_KEY").setLabel(context.getString(R.string.reply_label)).build()
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_message, context.getString(R.string.reply_label), replyPending)
            .addRemoteInput(remoteInput)
            .build()

        val deleteIntent = Intent(context, NotificationEventReceiver::class.java).apply {
            action = "com.valnenor.android.DELETE_NOTIFICATION_ACTION"
            putExtra("ALERT_EXTRA", alert)
        }
        val deletePending = PendingIntent.getBroadcast(context, channelId.toInt(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val style = NotificationCompat.MessagingStyle(Person.Builder().setName(context.getString(R.string.you_label)).build())
        // A null isDirectMessage counts as not direct, so the channel name is used as the title.
        if (messages[0].isDirectMessage != true) style.conversationTitle = messages[0].channelName
        messages.forEach {
            // Non-String or blank content becomes a plural attachment count. For example, 3
            // attachments picks the quantity-3 form, and null attachments gives 0.
            val text = (it.content as? String).takeUnless { content -> content.isNullOrBlank() }
                ?: context.resources.getQuantityString(R.plurals.notification_sent_attachment, it.attachments?.size ?: 0, it.attachments?.size ?: 0)
            // createdOnTs is in seconds and MessagingStyle wants milliseconds: 1700 becomes
            // 1700000. A null gives time 0.
            style.addMessage(text, (it.createdOnTs ?: 0L) * 1000, Person.Builder().setName(it.author).build())
        }

        val builder = NotificationCompat.Builder(context, "as_default_channel")
            .setSmallIcon(R.drawable.ic_status_bar_icon)
            .setStyle(style)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentIntent(createContentIntent(context, alert))
            .setDeleteIntent(deletePending)
            .addAction(replyAction)
            .setGroup("NOTIFICATION_MESSAGE_GROUP")
            .setAutoCancel(true)

        // The first kept message always comes from the other side, so its author gives the avatar.
        val avatarUrl = ASNetwork.baseUrl + "user.image.get?user_id=" + messages[0].userId + "&image_class=medium"
        // GlideUrl takes AuthHeaderProvider as the header source for the avatar request.
        val request = Glide.with(context).asBitmap()
            .load(GlideUrl(avatarUrl, AuthHeaderProvider(context)))
            .placeholder(R.drawable.ic_profile)
            .centerCrop()
        // an earlier load for this channel would post its older conversation when it ends: drop it
        avatarLoads.remove(channelId)?.let { Glide.with(context).clear(it) }
        // into returns the target, which is stored here so the next call for this channel can
        // clear it. One message uses SingleMessageIconTarget. Two or more use
        // MultiMessageIconTarget, which also posts the group summary under id 41.
        avatarLoads[channelId] = if (messages.size == 1) {
            request.into(SingleMessageIconTarget(context, messages[0], builder))
        } else {
            request.into(MultiMessageIconTarget(context, messages, builder))
        }
    }
}
