package app.adapter

import android.view.View
import app.callback.ChatListener
import com.valnenor.android.network.model.Message

class MessageImageLongClickListener(val callback: ChatListener, val message: Message): View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // A long press calls onMessageMenuRequested directly. Returning true uses up the press.
        callback.onMessageMenuRequested(message)
        return true
    }
}
