/*
 * Handles the result of posting a notification reply. On success it adds a local echo of the reply
 * to the channel's cached messages and redraws that channel's notifications. Any unsuccessful HTTP
 * response is sent to onFailure, which shows an error toast.
 */
package com.valnenor.android.notification

import android.content.Context
import app.chat.ui.NotificationHelper
import app.chat.ui.toast
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.PostMessageResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.TimeZone

class ReplyCallback(private val context: Context?, private val alert: Alert, private val reply: String) : Callback<PostMessageResponse> {

    override fun onResponse(call: Call<PostMessageResponse>, response: Response<PostMessageResponse>) {
        // A non-2xx response is treated like a network failure, using an empty Throwable.
        if (!response.isSuccessful) return onFailure(call, Throwable())

        val channelId = alert.channelId!!

        // The timestamp is in epoch seconds, so 12_345 ms becomes 12. The time zone does not
        // change the epoch value.
        val message = Message(
            channelId,
            context?.getString(R.string.you_label) ?: "You",
            -42L,
            reply,
            null,
            emptyList(),
            Calendar.getInstance(TimeZone.getDefault()).timeInMillis / 1000
        )
        // The echo is added only if the channel still has a cached list. Notifications are still
        // redrawn when the list was removed.
        AppState.messagesByChannel[channelId]?.add(message)
        context?.let {
            NotificationHelper.showMessageNotifications(it, channelId)
        }
    }

    override fun onFailure(call: Call<PostMessageResponse>, t: Throwable) {
        // With no context, a failure shows nothing.
        if (context != null) {
            context.toast(context.getString(R.string.send_message_error))
        }
    }
}
