/*
 * Long-pressing a message asks the holder's callback for that message's menu; returning true
 * consumes the event.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Message

class MessageContainerLongClickListener(private val holder: MessageViewHolder, private val message: Message): View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        holder.callback.onMessageMenuRequested(message)
        return true
    }
}
