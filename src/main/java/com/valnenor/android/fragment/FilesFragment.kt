/*
 * A fragment that lets the user browse a remote folder tree, preview or open files, and upload,
 * download, move, copy, create and delete items. The current location is the top of the adapter's
 * breadcrumb stack, and every listing goes through the same two steps: showLoader resets the rows
 * to a single loading row, then loadFiles replaces that row with one row per file, or with an
 * empty row. Uploads and downloads keep their progress in the shared AppState lists, pendingFiles
 * and uploadQueue, and each kind refuses to start while the other list is non-empty. Arguments
 * must come from newInstance, because onCreate reads them and pushes the root crumb before the
 * view loads anything.
 */
package com.valnenor.android.fragment

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.callback.UploadCallback
import app.callback.FileListener
import app.chat.ui.DownloadProgressHandler
import app.chat.ui.FileUtils
import app.chat.ui.copyInputStreamToFile
import app.chat.ui.createProgressListener
import app.chat.ui.finishTransfer
import app.chat.ui.hideTransfer
import app.chat.ui.requestStoragePermission
import app.chat.ui.snack
import app.chat.ui.toast
import app.chat.ui.showTransferSnackbar
import app.chat.ui.updateDownloadTransfer
import app.chat.ui.updateUploadTransfer
import app.shared.AppState
import app.ui.CreateFolderCallback
import app.ui.DeleteFileCallback
import app.ui.DownloadFileCallback
import app.ui.FileActionsSheet
import app.ui.FileMoveCallback
import app.ui.ImagePreviewFragment
import app.ui.MediaPreviewFragment
import app.ui.MoveFileListener
import app.ui.OfficePreviewFragment
import app.ui.adapter.FilesAdapter
import app.upload.FileUploader
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.ModalDialog
import com.afollestad.materialdialogs.input.input
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.response.FileListResponse
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.DecimalFormat
import java.util.Stack
import kotlin.math.log10
import kotlin.math.pow
import unnamed.FilesUploadListener
import unnamed.ResetListener

class FilesFragment: Fragment(), FileListener, UploadCallback {

    /**
     * Built with the fragment, so its breadcrumb stack already exists when onCreate pushes the
     * root crumb. Its files, entries and breadcrumbs lists are changed directly by the methods
     * below, and notifyDataSetChanged is called after each batch of changes.
     */
    val filesAdapter: FilesAdapter = FilesAdapter(arrayListOf(), arrayListOf(), Stack(), false, this)

    /**
     * Set once in onCreate. loadFiles compares each listed path with it to decide when to look for
     * the attachments folder.
     */
    private var rootPath = ""
    /**
     * Holds the folder that was open when a batch of files was picked, so later files in the batch
     * still go there if the user browses elsewhere meanwhile.
     */
    private var uploadPath = ""
    private var readOnly = false
    /**
     * Set only while listing the root, to the entry whose path is rootPath plus "/attachments";
     * for rootPath "/ch" that is "/ch/attachments". Nothing in this class clears it.
     */
    var attachmentsFolder: ASFile? = null

    override fun onBreadcrumbClicked(crumb: ASFile) {
        // Pops every crumb above the one whose path matches the clicked crumb. For a stack of
        // root, a, b, clicking a pops b only. Crumbs are matched by path, not by identity.
        while(filesAdapter.breadcrumbs.peek().path != crumb.path && filesAdapter.breadcrumbs.size > 0) {
            filesAdapter.breadcrumbs.pop()
        }
        navigateToFolder(filesAdapter.breadcrumbs.peek())
    }

    /**
     * A folder is pushed and listed. For other files the extension checks run in order and the
     * first match wins: image, then Office Open XML, then media. Anything else goes to openWith. A
     * null extension is checked as an empty string.
     */
    override fun onFileOpened(file: ASFile) {
        if(file.type == "folder") {
            filesAdapter.breadcrumbs.push(file)
            navigateToFolder(filesAdapter.breadcrumbs.peek())
        } else {
            val fileName = file.name
            if(FileUtils.isImageFile(file.extension ?: "")){
                val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                val fragment = ImagePreviewFragment()
                val args = Bundle()
                // The image preview reads the remote path under a different key from the other two
                // previews.
                args.putString("IMAGE_URL_EXTRA", file.path!!)
                fragment.arguments = args
                // Added on top of this screen, not in its place, so pressing back pops only the
                // preview and the file list stays loaded underneath.
                transaction.add(R.id.overlay_fragment_container, fragment)
                    .addToBackStack(ImagePreviewFragment::class.java.name)
                    .commit()
            }
            else if(FileUtils.isOfficeOpenXml(file.extension ?: "")) {
                val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                val fragment = OfficePreviewFragment()
                val args = Bundle()
                args.putString("FILE_PATH_EXTRA", file.path!!)
                fragment.arguments = args
                transaction.add(R.id.overlay_fragment_container, fragment)
                    .addToBackStack(OfficePreviewFragment::class.java.name)
                    .commit()
            }
            else if(FileUtils.isMediaFile(file.extension ?: "")) {
                val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                val fragment = MediaPreviewFragment()
                val args = Bundle()
                args.putString("FILE_PATH_EXTRA", file.path!!)
                fragment.arguments = args
                transaction.add(R.id.overlay_fragment_container, fragment)
                    .addToBackStack(MediaPreviewFragment::class.java.name)
                    .commit()
            } else {
                openWith(file)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both strings must be present, as newInstance puts them. The root crumb is built from the
        // channel name and the root path, and onFolderUpRequested never pops it.
        rootPath = arguments?.getString("ROOT_UPLOAD_PATH_EXTRA")!!
        filesAdapter.breadcrumbs.push(ASFile(arguments?.getString("CHANNEL_NAME_EXTRA")!!, rootPath))
        readOnly = arguments?.getBoolean("IS_READ_ONLY_EXTRA") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called after each single file upload. A failure drops the whole batch, clears the download
     * queue too, resets the index and hides the transfer bar. A success moves on to the next file
     * or ends the batch.
     */
    override fun onUploadFinished(success: Boolean) {
        if(!success) {
            AppState.pendingFiles.clear()
            AppState.uploadQueue.clear()
            AppState.pendingCount = 0

            activity?.let {
                it.hideTransfer()
            }
            activity?.let {
                val errorString = getString(R.string.upload_error)
                it.snack(errorString)
            }

        } else {
            // pendingCount is the index of the file that just finished. With three pending files,
            // lastIndex is 2, so indexes 0 and 1 each start the next upload, and index 2 ends the
            // batch.
            val currentTransferPos = AppState.pendingCount
            val lastIndex = AppState.pendingFiles.size - 1

            if(currentTransferPos < lastIndex) {
                AppState.pendingCount += 1

                activity?.let { updateUploadTransfer(it, true) }

                val pendingFile = AppState.pendingFiles[AppState.pendingCount]
                // Every later file goes to uploadPath, which was fixed when the batch was picked.
                FileUploader.uploadFile(pendingFile, uploadPath,
                    activity?.let { createProgressListener(it) }, this)
            } else {
                activity?.let { it.finishTransfer(false) }

                showLoader()
                // Reloads the folder that is open now, which may differ from uploadPath.
                loadFiles(filesAdapter.breadcrumbs.peek().path!!)
            }
        }
    }

    override fun onUploadRequested() {
        // Without storage permission this only asks for it and returns, so the user has to tap
        // upload again once it is granted.
        if(ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            activity?.let {
                requestStoragePermission(it)
            }

            return
        }

        // Any file type, several at once. The result comes back in onActivityResult under
        // FILE_PICKER_REQUEST_CODE.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "*/*"
        startActivityForResult(intent, DashboardActivity.FILE_PICKER_REQUEST_CODE)
    }

    override fun onFolderUpRequested() {
        // Requiring more than one crumb keeps the root on the stack, so at the root this does
        // nothing.
        if(filesAdapter.breadcrumbs.size > 1) {
            filesAdapter.breadcrumbs.pop()
            navigateToFolder(filesAdapter.breadcrumbs.peek())

        }
    }

    override fun onNewFolderRequested() {
        MaterialDialog(context!!, ModalDialog).show {
            // The name is limited to 80 characters and the folder is created under the current top
            // crumb. showLoader replaces the rows with the loading row before the request goes
            // out.
            input(hintRes = R.string.new_folder_hint, maxLength = 80) { _, text ->
                AppState.analytics?.logEvent("create_folder", null)
                showLoader()
                ASNetwork.createFolder(filesAdapter.breadcrumbs.peek().path!!, text.toString(),
                    CreateFolderCallback(this@FilesFragment))
            }

            title(R.string.new_folder_title)
            positiveButton(R.string.create_label)
        }
    }

    override fun onFileAction(actionCode: Int, file: ASFile) {
        // Codes other than the five handled here are ignored.
        when (actionCode) {
            // delete
            206 -> {
                AppState.analytics?.logEvent("delete_file", null)
                showLoader()
                ASNetwork.deleteFile(file.path!!, DeleteFileCallback(this, file))
            }

            // open with another app
            207 -> {
                openWith(file)
            }

            // download to the device
            204 -> {
                // The permission is requested with code 302 and nothing more happens, so the user
                // must choose download again after granting it.
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    activity?.let {
                        ActivityCompat.requestPermissions(it,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            302
                        )
                    }
                    return
                }

                // Downloads are refused while any upload is still pending.
                if(AppState.pendingFiles.isNotEmpty()) {
                    context?.let {
                        val errorString = getString(R.string.ongoing_transfers_error)
                        Toast.makeText(it, errorString, Toast.LENGTH_SHORT).show()
                    }
                    return
                }

                AppState.analytics?.logEvent("download_file", null)

                // The file is queued first. If another download was already queued, this only
                // refreshes the transfer bar and starts no request here.
                AppState.uploadQueue.add(file)
                if(AppState.uploadQueue.size > 1) {
                    activity?.let { it.updateDownloadTransfer(false) }
                    return
                }

                activity?.let { activity ->
                    AppState.syncing = false
                    val title = activity.findViewById<TextView>(R.id.transfer_snackbar_title)!!
                    // The size check above left exactly one item in the queue at this point, so
                    // the total is that file's size.
                    val totalSize = AppState.uploadQueue.map {
                        it.size!!.toInt()
                    }.sum().toLong()
                    val sizeText = if (totalSize <= 0L) {
                        "0B"
                    } else {
                        val units = arrayOf("B", "KB", "MB", "GB", "TB")
                        // digitGroups is the whole part of log base 1024 of the size, and it picks
                        // the unit. The value is then divided by 1000 to that power. For 1536
                        // bytes: log1024 of 1536 is about 1.06, so 1, giving 1536 / 1000 = 1.536,
                        // shown as "1.5 KB". For 500 bytes: 0, giving "500 B".
                        val digitGroups = (log10(totalSize.toDouble()) / log10(1024.0)).toInt()
                        DecimalFormat("#,##0.#").format(totalSize / 1000.0.pow(digitGroups)) + " " + units[digitGroups]
                    }
                    // The queue size is passed both as the plural quantity and as the first format
                    // argument, followed by the size text.
                    title.text = activity.resources.getQuantityString(R.plurals.download_snackbar_title,
                        AppState.uploadQueue.size, AppState.uploadQueue.size, sizeText)
                    val detail = activity.findViewById<TextView>(R.id.transfer_snackbar_detail)!!
                    detail.text = "1/${AppState.uploadQueue.size}: ${AppState.uploadQueue.first().name}"
                    val progressText = activity.findViewById<TextView>(R.id.transfer_snackbar_progress)!!
                    progressText.text = "0%"
                    val progressBar = activity.findViewById<ProgressBar>(R.id.transfer_snackbar_progressbar)!!
                    progressBar.progress = 0

                    val hide = activity.findViewById<ImageView>(R.id.transfer_snackbar_hide)
                    // Hide and cancel use the same listener type, told apart only by the first
                    // argument.
                    hide.setOnClickListener(ResetListener(0, activity))

                    val cancel = activity.findViewById<TextView>(R.id.transfer_snackbar_cancel)
                    cancel.setOnClickListener(ResetListener(1, activity))

                    // The bar slides up from its own height plus 200 pixels below to its resting
                    // place in 300 ms, while fading in to full opacity over 600 ms.
                    val anim = ObjectAnimator.ofFloat(activity.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
                        "translationY", activity.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout)!!.height.toFloat() + 200f, 0f)
                    anim.duration = 300
                    anim.start()

                    val alphaAnim = ObjectAnimator.ofFloat(activity.findViewById<ConstraintLayout>(R.id.transfer_snackbar_layout),
                        View.ALPHA, 1f)
                    alphaAnim.duration = 600
                    alphaAnim.start()
                }
                // The request starts even when the activity is gone. In that case the progress
                // handler is null.
                ASNetwork.downloadFileWithProgress(file.path!!, activity?.let { DownloadProgressHandler(it) },
                    DownloadFileCallback(this, file))
            }

            // move
            205 -> {
                AppState.analytics?.logEvent("move_file", null)
                // Inside DashboardActivity the picker goes into the same container as this
                // fragment's view. Elsewhere it goes into the overlay container.
                val parentId = if(activity is DashboardActivity) (view?.parent as ViewGroup).id else R.id.overlay_fragment_container
                val fragment = FileDestinationSelectionFragment()
                val args = Bundle()
                // The picker gets a copy of the breadcrumb stack and starts from the current location.
                args.putSerializable("BREADCRUMBS_EXTRA", filesAdapter.breadcrumbs.clone() as Stack<*>)
                args.putSerializable("FILE_EXTRA", file)
                // Tells the picker that this is a move. The copy branch passes 208 with the same
                // arguments but a different callback.
                args.putInt("FILE_ACTION_EXTRA", 205)
                fragment.arguments = args
                fragment.callback = MoveFileListener(this, file)
                val transaction = (activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                transaction.add(parentId, fragment)
                    .addToBackStack(FileDestinationSelectionFragment::class.java.name)
                    .commit()
            }

            // copy
            208 -> {
                AppState.analytics?.logEvent("copy_file", null)
                val parentId = if(activity is DashboardActivity) (view?.parent as ViewGroup).id else R.id.overlay_fragment_container
                val fragment = FileDestinationSelectionFragment()
                val args = Bundle()
                // A copy of the stack, so browsing inside the picker leaves this fragment's
                // breadcrumbs unchanged.
                args.putSerializable("BREADCRUMBS_EXTRA", filesAdapter.breadcrumbs.clone() as Stack<*>)
                args.putSerializable("FILE_EXTRA", file)
                args.putInt("FILE_ACTION_EXTRA", 208)
                fragment.arguments = args
                fragment.callback = FileMoveCallback(this, file)
                val transaction = (activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                transaction.add(parentId, fragment)
                    .addToBackStack(FileDestinationSelectionFragment::class.java.name)
                    .commit()
            }
        }
    }

    override fun onFileMenuRequested(file: ASFile) {
        val sheet = FileActionsSheet()
        val args = Bundle()
        args.putSerializable("FILE_EXTRA", file)
        sheet.arguments = args
        // Shown through childFragmentManager, so the sheet belongs to this fragment, and the file
        // travels to it serialized.
        sheet.show(childFragmentManager, FileActionsSheet::class.java.name)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Cancelled or empty results are handed to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            super.onActivityResult(requestCode, resultCode, resultData)
            return
        }
        // a single picked file comes back as data, not as clip data
        if (resultData.clipData == null && resultData.data != null) {
            // Wrapping the single URI as clip data lets getFilesFromClip handle one file and many
            // files the same way.
            resultData.clipData = ClipData(ClipDescription("", arrayOf()), ClipData.Item(resultData.data))
        }

        when (requestCode) {
            DashboardActivity.FILE_PICKER_REQUEST_CODE -> {
                // Uploads are refused while any download is queued.
                if(AppState.uploadQueue.isNotEmpty()) {
                    context?.let {
                        val errorString = getString(R.string.ongoing_transfers_error)
                        it.toast(errorString)
                    }
                    return
                }
                AppState.analytics?.logEvent("upload_file", null)

                // Captured before the new files are appended. Only an idle queue starts the
                // uploader here; while an upload is running, onUploadFinished recomputes the last
                // index after each file and so picks up the appended items itself.
                val wasEmpty = AppState.pendingFiles.isEmpty()
                AppState.pendingFiles.addAll(FileUtils.getFilesFromClip(context!!, resultData.clipData!!))
                // onUploadFinished reads this path for every later file in the queue, not just the
                // first.
                uploadPath = filesAdapter.breadcrumbs.peek().path!!

                // Only an idle queue shows the bar and starts at index 0. Otherwise the bar is
                // just refreshed with the new count.
                if(wasEmpty) {
                    activity?.let { showTransferSnackbar(it) }

                    FileUploader.uploadFile(AppState.pendingFiles[0], uploadPath,
                        activity?.let { createProgressListener(it) }, this)
                } else {
                    activity?.let { updateUploadTransfer(it, false) }
                }
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, resultData)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // header rows followed by the loading row
        filesAdapter.entries.clear()
        // Three header rows and then the loading row. showLoader and loadFiles remove only codes
        // 109, 110 and 102, so the headers stay put. The clear above stops the headers from being
        // added twice when the view is rebuilt on the same fragment, whose adapter survives.
        filesAdapter.entries.add(106)
        filesAdapter.entries.add(107)
        filesAdapter.entries.add(108)
        filesAdapter.entries.add(102)
        val filesRecyclerView = requireView().findViewById<RecyclerView>(R.id.files_recyclerview)
        filesRecyclerView.adapter = filesAdapter

        activity?.let { activity ->
            val menuView = activity.findViewById<View>(R.id.menu_files)
            menuView?.let { menu ->
                val backButtonView = menu.findViewById<ImageView>(R.id.files_back_button)
                backButtonView?.setOnClickListener(FilesUploadListener(0, this))
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.files_plus_button)
            .setOnClickListener(FilesUploadListener(1, this))

        if(readOnly) {
            requireView().findViewById<FloatingActionButton>(R.id.files_plus_button).hide()
        }

        // The first load always lists rootPath and skips showLoader, because the rows were just
        // reset above.
        loadFiles(rootPath)
    }

    /**
     * Asynchronous. It only appends to the adapter, so callers run showLoader first to clear the
     * old files and put up the loading row.
     */
    fun loadFiles(path: String) {
        ASNetwork.listFiles(path, object: Callback<FileListResponse> {
            override fun onResponse(call: Call<FileListResponse>, response: Response<FileListResponse>) {
                if(!response.isSuccessful) {
                    // A non-success status takes the same path as a network error.
                    onFailure(call, Throwable())
                    return
                }

                if(response.body()?.total!! > 0) {
                    if(path == rootPath) {
                        response.body()?.files!!.find { it.path == "$rootPath/attachments" }?.let {
                            attachmentsFolder = it
                        }
                    }

                    val files = response.body()?.files!!
                    // This is false only when the current folder reports both canCreateFolder and
                    // canUpload as false.
                    val clearToCreate = !(filesAdapter.breadcrumbs.peek().canCreateFolder == false &&
                            filesAdapter.breadcrumbs.peek().canUpload == false)
                    // For example, a top crumb with an empty path hides the button even in a
                    // writable folder.
                    if(filesAdapter.breadcrumbs.peek().path!! != "" && clearToCreate && !readOnly) {
                        view?.findViewById<FloatingActionButton>(R.id.files_plus_button)?.show()
                    } else {
                        view?.findViewById<FloatingActionButton>(R.id.files_plus_button)?.hide()
                    }

                    filesAdapter.files.addAll(files)
                    // Only a loading row in the last position is removed. Then one 109 row is
                    // added per file, so the rows are the headers followed by as many file rows as
                    // files.
                    if(filesAdapter.entries.last() == 102) {
                        filesAdapter.entries.removeAt(filesAdapter.entries.size - 1)
                    }

                    files.forEach { _ ->
                        filesAdapter.entries.add(109)
                    }

                    filesAdapter.notifyDataSetChanged()
                } else {
                    // An empty folder shows the button whenever the screen is not read-only,
                    // without checking the folder's own permissions.
                    if(!readOnly) {
                        view?.findViewById<FloatingActionButton>(R.id.files_plus_button)?.show()
                    }

                    // Any loading rows are swapped for a single empty row.
                    filesAdapter.entries.removeAll { item ->
                        item == 102
                    }
                    filesAdapter.entries.add(110)
                    filesAdapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<FileListResponse>, t: Throwable) {
                // Only a message is shown, so the loading row stays visible.
                activity?.let {
                    val errorString = getString(R.string.file_list_error)
                    it.snack(errorString)
                }
            }
        })
    }

    /**
     * Downloads the whole file, saves it in the cache directory and offers it to other apps
     * through a chooser. The current listing is reloaded whether the download succeeds or fails.
     */
    fun openWith(file: ASFile) {
        activity?.let {
            val successString = getString(R.string.file_download_started, file.name)
            it.snack(successString)
        }
        AppState.analytics?.logEvent("open_with", null)
        ASNetwork.downloadFile(file.path!!, object: Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // An empty body or a detached fragment is handled as a failure, which also covers
                // the activity reads below.
                if(!response.isSuccessful || response.body()?.contentLength() == 0L
                    || !isAdded || activity == null) {
                    onFailure(call, Throwable())
                    return
                }

                showLoader()
                loadFiles(filesAdapter.breadcrumbs.peek().path!!)

                // The cache name is the remote path with every slash removed, so "/ch/docs/a.pdf"
                // becomes "chdocsa.pdf".
                val fileToSave = File(activity?.cacheDir,
                    file.path!!.replace("/", ""))
                fileToSave.createNewFile()

                // The stream is copied off the main thread. The intent is built back on the main
                // thread, because it needs the context and starts an activity.
                CoroutineScope(Dispatchers.IO).launch {
                    fileToSave.copyInputStreamToFile(response.body()?.byteStream()!!)
                    withContext(Dispatchers.Main) {
                        // The screen may have been left while the file was copied
                        if (!isAdded) return@withContext
                        val intent = Intent().apply {
                            action = Intent.ACTION_VIEW
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }
                        // The authority is the package name plus ".FileProvider". The MIME type
                        // comes from the content resolver and may be null.
                        val contentUri = FileProvider.getUriForFile(
                            context!!,
                            "${context!!.packageName}.FileProvider",
                            fileToSave
                        )
                        val mime = activity?.contentResolver?.getType(contentUri)
                        intent.setDataAndType(contentUri, mime)
                        startActivity(Intent.createChooser(intent, getString(R.string.open_with_label)))
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                activity?.let {
                    val errorString = getString(R.string.download_file_error)
                    it.snack(errorString)
                }
                showLoader()
                // Reloads so the loading row put up by the earlier reload does not stay on screen.
                loadFiles(filesAdapter.breadcrumbs.peek().path!!)
            }
        })
    }

    fun navigateToFolder(file: ASFile) {
        // The path is not pushed here. Callers change the breadcrumbs first.
        showLoader()
        loadFiles(file.path!!)
    }

    fun showLoader() {
        // Removes every file, empty and loading row and then adds one loading row, so there is
        // only ever a single loading row while the header rows stay.
        filesAdapter.files.clear()
        filesAdapter.entries.removeAll { item ->
            item == 109 || item == 110 || item == 102
        }
        filesAdapter.entries.add(102)
        filesAdapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Puts the three arguments that onCreate reads. A null root path is stored as is and then
         * fails the non-null check in onCreate.
         */
        fun newInstance(rootUploadPath: String?, channelName: String, readOnly: Boolean): FilesFragment {
            val fragment = FilesFragment()
            val args = Bundle()
            args.putString("ROOT_UPLOAD_PATH_EXTRA", rootUploadPath)
            args.putString("CHANNEL_NAME_EXTRA", channelName)
            args.putBoolean("IS_READ_ONLY_EXTRA", readOnly)
            fragment.arguments = args
            return fragment
        }
    }
}
