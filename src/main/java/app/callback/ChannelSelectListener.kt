/*
 * Single-method callback that reports which Channel was selected.
 */
package app.callback

import com.valnenor.android.network.model.Channel

interface ChannelSelectListener {
    fun onChannelSelected(channel: Channel)
}
