package app.adapter

import app.callback.ChatListener

/**
 * Each click sends the same fixed url string; the clicked view is ignored.
 */
class ImageUrlClickListener(
        val listener: ChatListener,
        val url: String
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        listener.onImageOpened(url)
    }
}
