package app.ui

import app.chat.showSnackbar
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.response.PostMessageResponse

class SendMessageCallback(
    private val messagesFragment: MessagesFragment
): j0.d<PostMessageResponse> {

    override fun a(call: j0.b<PostMessageResponse>, response: j0.x<PostMessageResponse>) {
        var messageIndex = -1

        // Find the first message still carrying the placeholder id -1
        messagesFragment.messagesAdapter.messages.forEachIndexed { index, message ->
            if (messageIndex == -1 && message.id == -1L) {
                messageIndex = index
            }
        }

        if (response.a() && messageIndex != -1) {
            val messageId = response.b?.messageId
            messagesFragment.postedMessageId = messageId ?: -1

            messagesFragment.messagesAdapter.messages[messageIndex] = messagesFragment.messagesAdapter.messages[messageIndex].copy(id = messagesFragment.postedMessageId)
            messagesFragment.messagesAdapter.notifyItemChanged(messageIndex)
        } else {
            b(call, Throwable())
        }
    }

    override fun b(call: j0.b<PostMessageResponse>, t: Throwable) {
        messagesFragment.activity?.let {
            showSnackbar(it, messagesFragment.getString(R.string.send_message_error))
        }
    }
}
