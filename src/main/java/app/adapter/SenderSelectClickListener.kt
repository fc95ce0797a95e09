/*
 * Click handler that looks up the message's sender among the holder's chat users and opens that
 * user's popup.
 */
package app.adapter

import com.valnenor.android.network.model.Message

class SenderSelectClickListener(
        val holder: MessageViewHolder,
        val message: Message
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        val chatUser = holder.callback.getChatUsers().find { it.id == message.userId }
        MessageViewHolder.showUserPopup(holder, chatUser!!)
    }
}
