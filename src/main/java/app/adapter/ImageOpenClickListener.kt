package app.adapter

import android.view.View
import app.callback.ChatListener

class ImageOpenClickListener(val callback: ChatListener, val url: String): View.OnClickListener {
    override fun onClick(v: View?) {
        // The image url is fixed when the listener is created, not read from the view.
        callback.onImageOpened(url)
    }
}
