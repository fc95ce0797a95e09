/*
 * Sends a click on a message view to the holder's callback as a request for that message's menu.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Message

class MessageClickListener(private val holder: MessageViewHolder, private val message: Message) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.callback.onMessageMenuRequested(message)
    }
}
