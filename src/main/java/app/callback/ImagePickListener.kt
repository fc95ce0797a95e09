package app.callback

import android.net.Uri

/**
 * Picks arrive either as an Int index or a nullable Uri.
 */
interface ImagePickListener {
    fun onImageIndex(imageInt: Int)
    fun onImagePicked(uri: Uri)
    fun onImagePickToggled(isPicked: Boolean)
}
