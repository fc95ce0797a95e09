package app.callback

/**
 * All three callbacks pass a nullable path.
 */
interface WikiFilePickListener {
    fun onPageChosen(path: String)
    fun onImageChosen(path: String)
    fun onFileLinkChosen(path: String)
}
