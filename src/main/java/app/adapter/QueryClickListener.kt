package app.adapter

import app.callback.ChatListener

/**
 * Each click sends the same fixed query string; the clicked view is ignored.
 */
class QueryClickListener(
        val listener: ChatListener,
        val query: String
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        listener.onImageOpened(query)
    }
}
