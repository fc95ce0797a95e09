package app.ui

import app.chat.showSnackbar
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.response.MetaResponse

class UpdateMessageCallback(
    private val messagesFragment: MessagesFragment
): j0.d<MetaResponse> {

    override fun a(call: j0.b<MetaResponse>, response: j0.x<MetaResponse>) {
        if (response.a()) {
            var messageIndex = -1

            messagesFragment.messagesAdapter.messages.forEachIndexed { index, message ->
                if (messageIndex == -1 && message.id == messagesFragment.editedMessageId) {
                    messageIndex = index
                }
            }
            messagesFragment.messagesAdapter.messages[messageIndex] = messagesFragment.messagesAdapter.messages[messageIndex].copy(id = messagesFragment.editedMessageId)
            messagesFragment.messagesAdapter.notifyItemChanged(messageIndex)
            messagesFragment.editedMessageId = -42L
        } else {
            b(call, Throwable())
        }
    }

    override fun b(call: j0.b<MetaResponse>, t: Throwable) {
        messagesFragment.editedMessageId = -42L
        messagesFragment.activity?.let {
            showSnackbar(it, messagesFragment.getString(R.string.update_message_error))
        }
    }
}
