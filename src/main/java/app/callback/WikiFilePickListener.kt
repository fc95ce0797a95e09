package app.callback

/**
 * All three callbacks pass a nullable path.
 */
interface WikiFilePickListener {
    fun onPageChosen(filePath: String)
    fun onImageChosen(filePath: String)
    fun onFileLinkChosen(filePath: String)
}
