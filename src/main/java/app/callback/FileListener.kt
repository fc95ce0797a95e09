package app.callback

import com.valnenor.android.network.model.ASFile

/**
 * onFileMoved pairs an Int with a nullable ASFile.
 */
interface FileListener {
    fun onFileShared(file: ASFile)
    fun onFileOpened(file: ASFile)
    fun onFilesCleared()
    fun onFileDeleted(file: ASFile)
    fun onFileListClosed()
    fun onFileListOpened()
    fun onFileMoved(id: Int, index: ASFile)
}
