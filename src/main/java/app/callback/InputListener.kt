package app.callback

import android.net.Uri

/**
 * Events of the message input: a cursor position, a picked image's Uri, a focus change.
 */
interface InputListener {
    fun onCursorMoved(position: Int)
    fun onImagePicked(uri: Uri)
    fun onInputFocusChanged(focused: Boolean)
}
