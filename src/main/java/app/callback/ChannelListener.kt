/*
 * Callback contract for a channel list: it reports clicks, long clicks, sort and filter choices,
 * and per-channel menu actions such as pin, mute, close or delete. Some methods pass the whole
 * Channel and others only its id, with a name or unread count where needed.
 */
package app.callback

import com.valnenor.android.network.model.Channel

interface ChannelListener {
    fun onPublicUrlClicked(publicUrl: String)
    fun onFilterChosen(filterMode: Int)
    fun onPinChosen(channelId: Long)
    fun onChannelClicked(channel: Channel)
    fun onSortChosen(sortMode: Int)
    fun onUnpinChosen(channelId: Long)
    fun onMembersChosen(channel: Channel)
    fun onReopenChosen(channelId: Long)
    fun onCloseChosen(channelId: Long, channelName: String)
    fun onLeaveChosen(channelId: Long, channelName: String)
    fun onUnmuteChosen(channelId: Long)
    fun onEditChosen(channel: Channel)
    fun onChannelLongClicked(channel: Channel)
    fun onMarkReadChosen(channelId: Long, unreadCount: Int)
    fun onDeleteChosen(channelId: Long, channelName: String)
    fun onMuteChosen(channelId: Long)
    fun onSettingsChosen(channel: Channel)
}
