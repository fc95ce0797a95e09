/*
 * Handles the server reply to posting a chat message. The sent message appears in the list with id
 * -1 until the reply arrives. On success it finds the first such item and replaces it with a copy
 * carrying the server's id, which is also kept in postedMessageId. An unsuccessful response, or no
 * placeholder in the list, ends in the same error snack as a network failure.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.response.PostMessageResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendMessageCallback(
    private val messagesFragment: MessagesFragment
): Callback<PostMessageResponse> {

    override fun onResponse(call: Call<PostMessageResponse>, response: Response<PostMessageResponse>) {
        var messageIndex = -1

        // Find the first message still carrying the placeholder id -1
        messagesFragment.adapter.items.forEachIndexed { index, message ->
            if (messageIndex == -1 && message.id == -1L) {
                messageIndex = index
            }
        }

        if (response.isSuccessful && messageIndex != -1) {
            val messageId = response.body()?.messageId
            // A body without messageId stores -1, so the item keeps the placeholder id and a later
            // reply would match it again.
            messagesFragment.postedMessageId = messageId ?: -1

            messagesFragment.adapter.items[messageIndex] = messagesFragment.adapter.items[messageIndex].copy(id = messagesFragment.postedMessageId)
            messagesFragment.adapter.notifyItemChanged(messageIndex)
        } else {
            // An empty Throwable is enough here because onFailure ignores it and always shows the
            // fixed send-error text.
            onFailure(call, Throwable())
        }
    }

    override fun onFailure(call: Call<PostMessageResponse>, t: Throwable) {
        messagesFragment.activity?.let {
            it.snack(messagesFragment.getString(R.string.send_message_error))
        }
    }
}
