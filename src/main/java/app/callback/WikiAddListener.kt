package app.callback

/**
 * New page and image upload are separate calls with no arguments.
 */
interface WikiAddListener {
    fun onNewPageRequested()
    fun onImageUploadRequested()
}
