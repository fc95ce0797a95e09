package app.ui

import androidx.lifecycle.Observer
import app.shared.AppState
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.websocket.WSFrame
import com.valnenor.android.websocket.WSPayload
import com.squareup.moshi.Moshi

class ChannelEventObserver(private val fragment: ChannelListFragment) : Observer<WSFrame> {
    override fun onChanged(t: WSFrame?) {
        val frame = t!!
        val payload = Moshi.Builder().build().adapter(WSPayload::class.java).fromJsonValue(frame.payload)
        // Only these two events are handled. Other events are ignored.
        when (frame.event) {
            "chat.postMessage" -> {
                // A new message raises the global and per-channel unread counts by one. An
                // unlisted channel counts from 0, so it gets 1.
                val channel = fragment.adapter.channels.find { it.id == payload?.message?.channelId }
                val channelUnread = channel?.unreadCount ?: 0
                ChannelListFragment.updateChannelUnread(fragment, payload?.message?.channelId!!, AppState.user.unreadMessages + 1, channelUnread + 1)
            }
            "channel.updateReadStatus" -> {
                // Read-status events carry absolute counts, which replace the local ones.
                ChannelListFragment.updateChannelUnread(fragment, payload!!.channelId!!, payload.totalUnreadCount!!, payload.channelUnreadCount!!)
            }
        }
    }
}
