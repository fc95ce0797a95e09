/*
 * On click, passes the bound Channel's id to the holder's callback, or -1L when the id is null.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Channel

class ChannelIdClickListener(val holder: ChannelIdHolder, val channel: Channel): View.OnClickListener {
    override fun onClick(v: View?) {
        holder.callback.invoke(channel.id ?: -1L)
    }
}
