/*
 * Glide target that finishes a message notification once its large icon has loaded or failed to
 * load. Either way it posts a group summary notification with id 41 that opens DashboardActivity.
 * It then posts the caller's builder under an id taken from the first message's channelId. The
 * builder belongs to the caller and is changed here before it is built.
 */
package app.chat.ui

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.model.Message

/**
 * Only messages[0] is read, so an empty list throws on that access.
 */
class MultiMessageIconTarget(
    private val context: Context,
    private val messages: List<Message>,
    private val builder: NotificationCompat.Builder
): com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transite: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
        // This is set before builder.build() below, so the icon is part of the posted
        // notification.
        builder.setLargeIcon(resource)

        val groupMessageBuilder = NotificationCompat.Builder(context, "as_default_channel")
            .setSmallIcon(R.drawable.ic_status_bar_icon)
            .setGroupSummary(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))

        val intent = Intent(context, DashboardActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing DashboardActivity forward instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Because the request code is fixed at -1, FLAG_UPDATE_CURRENT makes every call update one
        // shared PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        groupMessageBuilder.setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setGroup("NOTIFICATION_MESSAGE_GROUP")

        // Group summary notification
        NotificationManagerCompat.from(context).notify(41, groupMessageBuilder.build())

        // Posting again with the same channel-derived id replaces that channel's earlier
        // notification, and a null channelId throws here.
        NotificationManagerCompat.from(context).notify(messages[0].channelId!!.toInt(), builder.build())
    }

    /**
     * These are the same steps as onResourceReady, only without a large icon.
     */
    override fun onLoadFailed(errorDrawable: Drawable?) {
        val groupMessageBuilder = NotificationCompat.Builder(context, "as_default_channel")
            .setSmallIcon(R.drawable.ic_status_bar_icon)
            .setGroupSummary(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))

        val intent = Intent(context, DashboardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        groupMessageBuilder.setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setGroup("NOTIFICATION_MESSAGE_GROUP")

        NotificationManagerCompat.from(context).notify(41, groupMessageBuilder.build())

        NotificationManagerCompat.from(context).notify(messages[0].channelId!!.toInt(), builder.build())
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
