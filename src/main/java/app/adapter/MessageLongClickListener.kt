/*
 * Asks for a message's menu through the holder's callback on long press, returning true so the
 * press counts as handled.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Message

class MessageLongClickListener(private val holder: MessageViewHolder, private val message: Message) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {

        holder.callback.onMessageMenuRequested(message)

        return true
    }
}
