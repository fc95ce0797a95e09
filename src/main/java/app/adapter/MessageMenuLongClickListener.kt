package app.adapter

import app.callback.ChatListener
import com.valnenor.android.network.model.Message

/**
 * A long press opens the message menu through the listener.
 */
class MessageMenuLongClickListener(
        val listener: ChatListener,
        val message: Message
) : android.view.View.OnLongClickListener {
    override fun onLongClick(v: android.view.View?): Boolean {
        listener.onMessageMenuRequested(message)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
