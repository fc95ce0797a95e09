/*
 * Handles the server reply to editing a chat message. On success it finds the first list item
 * whose id equals editedMessageId and redraws that row. Success and failure both reset
 * editedMessageId to -42. Any failure shows the update-error snack.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateMessageCallback(
    private val messagesFragment: MessagesFragment
): Callback<MetaResponse> {

    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        if (response.isSuccessful) {
            var messageIndex = -1

            messagesFragment.adapter.items.forEachIndexed { index, message ->
                if (messageIndex == -1 && message.id == messagesFragment.editedMessageId) {
                    messageIndex = index
                }
            }
            if (messageIndex > -1) {
                // The copy keeps the same id, so the real effect is a fresh list entry and a
                // redraw of that row.
                messagesFragment.adapter.items[messageIndex] = messagesFragment.adapter.items[messageIndex].copy(id = messagesFragment.editedMessageId)
                messagesFragment.adapter.notifyItemChanged(messageIndex)
            }
            // The reset happens whether or not a matching row was found.
            messagesFragment.editedMessageId = -42L
        } else {
            onFailure(call, Throwable())
        }
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        // The reset also runs for failed responses, because onResponse forwards them here.
        messagesFragment.editedMessageId = -42L
        messagesFragment.activity?.let {
            it.snack(messagesFragment.getString(R.string.update_message_error))
        }
    }
}
