/*
 * Long-press handler that reports the bound Channel to onChannelLongClicked and returns true, so
 * the press is used up.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Channel

class ChannelLongClickListener(val holder: ChannelViewHolder, val channel: Channel): View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        holder.callback.onChannelLongClicked(channel)
        return true
    }
}
