package app.adapter

import app.callback.ChatListener
import com.valnenor.android.network.model.Message

/**
 * A long press deletes the message through the listener, with no confirmation step.
 */
class MessageLongClickListener4(
        val listener: ChatListener,
        val message: Message
) : android.view.View.OnLongClickListener {
    override fun onLongClick(v: android.view.View?): Boolean {
        listener.onMessageMenuRequested(message)
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
