package app.callback

import com.valnenor.android.network.model.ASFile

/**
 * onFileAction pairs an Int with a nullable ASFile.
 */
interface FileListener {
    fun onBreadcrumbClicked(crumb: ASFile)
    fun onFileOpened(file: ASFile)
    fun onUploadRequested()
    fun onFileMenuRequested(file: ASFile)
    fun onNewFolderRequested()
    fun onFolderUpRequested()
    fun onFileAction(actionCode: Int, file: ASFile)
}
