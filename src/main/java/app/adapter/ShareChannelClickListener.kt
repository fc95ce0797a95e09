/*
 * Click handler that reports its channel to the listener of the share-channel holder it was
 * created with.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Channel

class ShareChannelClickListener(private val target: ShareChannelViewHolder, private val channel: Channel): View.OnClickListener {
    override fun onClick(v: View?) {
        target.callback.onChannelSelected(channel)
    }
}
