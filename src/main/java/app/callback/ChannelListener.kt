package app.callback

import com.valnenor.android.network.model.Channel

/**
 * Some callbacks identify a channel by its Long id, and others by a nullable Channel.
 */
interface ChannelListener {
    fun onChannelNameChanged(name: String)
    fun onChannelPosition(position: Int)
    fun onChannelSelected(id: Long)
    fun onChannelAdded(channel: Channel)
    fun onChannelCount(count: Int)
    fun onChannelOpened(id: Long)
    fun onChannelUpdated(channel: Channel)
    fun onChannelClosed(id: Long)
    fun onChannelRenamed(id: Long, name: String)
    fun onChannelTopicChanged(id: Long, topic: String)
    fun onChannelMuted(id: Long)
    fun onChannelRemoved(channel: Channel)
    fun onChannelPinned(channel: Channel)
    fun onChannelUnreadChanged(id: Long, count: Int)
    fun onChannelIconChanged(id: Long, icon: String)
    fun onChannelLeft(id: Long)
    fun onChannelJoined(channel: Channel)
}
