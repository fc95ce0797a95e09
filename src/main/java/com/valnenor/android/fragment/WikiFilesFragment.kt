/*
 * Shows the files under a root path, fetched with ASNetwork.listFiles, as a list the user can
 * browse through a stack of breadcrumbs. In browse mode it previews images and reports markdown
 * pages. In modes 2 and 3 it lists only folders plus markdown or image files, and returns the
 * chosen path through the WikiFilePickListener. The adapter's entries list holds row-type codes
 * and its files list holds ASFile items; showLoader and appendFilesToAdapter keep the two in step.
 * New pages and picked images are uploaded one at a time through FileUploader, and
 * onUploadFinished starts the next file or reloads the current folder.
 */
package com.valnenor.android.fragment

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.WikiFilesAdapter
import app.ui.ImagePreviewFragment
import app.callback.FileListener
import app.callback.UploadCallback
import app.callback.WikiAddListener
import app.callback.WikiFilePickListener
import app.upload.FileUploader
import app.chat.ui.FileUtils.getFilesFromClip
import app.chat.ui.requestStoragePermission
import app.chat.ui.snack
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.response.FileListResponse
import com.google.android.material.floatingactionbutton.FloatingActionButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.Stack

/**
 * The adapter calls back into the FileListener and WikiAddListener methods, and FileUploader
 * reports each finished upload through onUploadFinished.
 */
class WikiFilesFragment: Fragment(), FileListener, UploadCallback, WikiAddListener {

    /**
     * Holds the breadcrumb stack, whose top is the current folder and the upload target, the row
     * codes in entries, and the listed files.
     */
    lateinit var filesAdapter: WikiFilesAdapter
    /**
     * Must be assigned before the user picks a file in modes 2 and 3 or opens a markdown page,
     * since it is read without a check.
     */
    lateinit var callback: WikiFilePickListener

    /**
     * Set from arguments in onCreate and stripped, with a trailing slash, to build relative paths;
     * root "w/ch" and file "w/ch/img/a.png" give "img/a.png".
     */
    var rootUploadPath: String = ""
    /**
     * Captured once per picker result, so every file in one batch goes to the same folder even if
     * the user navigates meanwhile.
     */
    var uploadDestination: String = ""

    /**
     * Upload queue whose first element is the file being uploaded right now.
     */
    var filesToUpload = ArrayList<File>()

    // 1 = browse wiki files, 2 = pick a wiki page, 3 = pick an image
    var wikiFilter: Int = 1

    /**
     * Throws if ROOT_UPLOAD_PATH_EXTRA or CHANNEL_NAME_EXTRA is missing. The root crumb pushed
     * here sits at the bottom of the stack, and onFolderUpRequested never pops it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = Slide(Gravity.BOTTOM)

        rootUploadPath = arguments!!.getString("ROOT_UPLOAD_PATH_EXTRA")!!
        wikiFilter = arguments!!.getInt("WIKI_FILTER_EXTRA")

        // Built once per fragment instance, so the breadcrumbs outlive a recreated view.
        filesAdapter = WikiFilesAdapter(ArrayList(), ArrayList(), Stack(), wikiFilter, this)
        filesAdapter.breadcrumbs.push(ASFile(arguments!!.getString("CHANNEL_NAME_EXTRA")!!, rootUploadPath))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wiki_files, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header rows followed by the loading row (102)
        filesAdapter.entries.clear()
        filesAdapter.entries.add(106)
        filesAdapter.entries.add(107)
        filesAdapter.entries.add(108)
        filesAdapter.entries.add(102)

        requireView().findViewById<RecyclerView>(R.id.wiki_files_recyclerview).adapter = filesAdapter

        // The mode picks the title and the plus button's action: mode 3 uploads images, and every
        // other mode creates a page.
        when (wikiFilter) {
            2 -> {
                requireView().findViewById<TextView>(R.id.wiki_files_title).text = getString(R.string.select_wiki_page_title)
                requireView().findViewById<FloatingActionButton>(R.id.wiki_files_plus_button)
                    .setOnClickListener { onNewPageRequested() }
            }

            3 -> {
                requireView().findViewById<TextView>(R.id.wiki_files_title).text = getString(R.string.select_image_title)
                requireView().findViewById<FloatingActionButton>(R.id.wiki_files_plus_button)
                    .setOnClickListener { onImageUploadRequested() }
            }

            else -> {
                requireView().findViewById<TextView>(R.id.wiki_files_title).text = getString(R.string.wiki_files_title)
                requireView().findViewById<FloatingActionButton>(R.id.wiki_files_plus_button)
                    .setOnClickListener { onNewPageRequested() }
            }
        }

        // Closing goes through the activity's back handling rather than removing the fragment
        // directly.
        requireView().findViewById<ImageView>(R.id.wiki_files_close_button).setOnClickListener {
            if (activity != null) {
                activity!!.onBackPressed()
            }
        }

        // The loading row added above stays until this response arrives.
        loadFolderFiles(rootUploadPath)
    }

    /**
     * Folders always open first, whatever the mode. Then modes 3 and 2 return a relative path and
     * close. In browse mode images open a preview and markdown files report their full path, and
     * any other file does nothing.
     */
    override fun onFileOpened(file: ASFile) {
        if (file.type == "folder") {
            filesAdapter.breadcrumbs.push(file)
            openFolder(filesAdapter.breadcrumbs.peek())
            return
        }

        if (wikiFilter == 3) {
            // A path that does not start with the root plus a slash is passed on unchanged.
            val relativePath = file.path?.replace("$rootUploadPath/", "")
            callback.onImageChosen(relativePath!!)
            activity?.onBackPressed()
            return
        }

        if (wikiFilter == 2) {
            val relativePath = file.path?.replace("$rootUploadPath/", "")
            callback.onFileLinkChosen(relativePath!!)
            activity?.onBackPressed()
            return
        }

        // The extension is taken from the name after the last dot, so "a.tar.PNG" gives "png", and
        // a name without a dot gives "" and never matches.
        if (file.name!!.substringAfterLast(".", "").toLowerCase() in setOf("gif", "jpg", "png", "jpeg")) {
            val transaction = (activity as AppCompatActivity).supportFragmentManager.beginTransaction()
            // The preview goes onto the overlay container and the back stack, so back closes the
            // preview and returns to this list.
            transaction.add(R.id.overlay_fragment_container, ImagePreviewFragment().apply {
                arguments = Bundle().apply {
                    putString("IMAGE_URL_EXTRA", file.path!!)
                }
            })
            transaction.addToBackStack(ImagePreviewFragment::class.java.name)
            transaction.commit()
            return
        }

        // Unlike the image check, this one reads the file's extension field rather than its name.
        if (file.extension?.toLowerCase() == "md") {
            callback.onPageChosen(file.path!!)
            activity?.onBackPressed()
        }
    }

    override fun onFolderUpRequested()  {
        // Requiring more than one crumb keeps the root on the stack.
        if (filesAdapter.breadcrumbs.size > 1) {
            filesAdapter.breadcrumbs.pop()
            openFolder(filesAdapter.breadcrumbs.peek())
        }
    }

    override fun onFileAction(actionCode: Int, file: ASFile) {
    }

    override fun onBreadcrumbClicked(crumb: ASFile) {
        // Pops until the clicked crumb is on top; with stack [root, a, a/b], clicking "a" pops
        // "a/b" and reloads "a".
        while (filesAdapter.breadcrumbs.peek().path != crumb.path && filesAdapter.breadcrumbs.size > 0) {
            filesAdapter.breadcrumbs.pop()
        }
        openFolder(filesAdapter.breadcrumbs.peek())
    }

    override fun onFileMenuRequested(file: ASFile) {
    }

    override fun onNewFolderRequested() {
    }

    override fun onUploadRequested() {
    }

    override fun onNewPageRequested() {
        MaterialDialog(context!!).show {
            input(hintRes = R.string.new_wiki_page_hint, maxLength = 80) { _, chars ->
                val fileName = if (chars.contains(".md")) chars.toString() else chars.toString() + ".md"
                val wikiPage = File(context.cacheDir, fileName)
                // createNewFile returns false when the file already exists in the cache directory,
                // so reusing a name leads to the error snack.
                val createSuccess = wikiPage.createNewFile()
                if (createSuccess) {
                    wikiPage.writeText(getString(R.string.new_wiki_page))
                    // Uploads into the folder currently on top of the breadcrumbs. The outcome
                    // arrives through onUploadFinished.
                    FileUploader.uploadFile(wikiPage, filesAdapter.breadcrumbs.peek().path!!, null, this@WikiFilesFragment)
                } else {
                    if (activity != null) {
                        activity!!.snack(getString(R.string.wiki_page_creation_error))
                    }
                }
            }
            title(R.string.new_wiki_page)
            positiveButton(R.string.create_label)
        }
    }

    override fun onImageUploadRequested() {
        // Without the permission this call only requests it and does not open the picker.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.type = "image/*"
            // Request code 300 identifies the image picker result
            startActivityForResult(intent, DashboardActivity.FILE_PICKER_REQUEST_CODE)
            return
        }
        if (activity != null) {
            requestStoragePermission(activity!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or empty results are passed to the superclass untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // A single pick can arrive as data.data with no clipData; wrapping it lets one path handle
        // both single and multiple picks.
        if (data.clipData == null && data.data != null) {
            data.clipData = ClipData(ClipDescription("", kotlin.arrayOf()), ClipData.Item(data.data))
        }

        when (requestCode) {
            DashboardActivity.FILE_PICKER_REQUEST_CODE -> {
                // A new pick replaces whatever was left in the queue.
                filesToUpload.clear()
                filesToUpload.addAll(getFilesFromClip(context!!, data.clipData!!))

                if (filesToUpload.isEmpty()) {
                    return
                }

                if (filesToUpload.size == 1) {
                    if (activity != null) {
                        activity!!.snack(getString(R.string.upload_file_snack, filesToUpload[0].name))
                    }
                } else {
                    if (activity != null) {
                        activity!!.snack(getString(R.string.upload_multi_file_snack, filesToUpload.size))
                    }
                }

                uploadDestination = filesAdapter.breadcrumbs.peek().path!!
                // Only the first file starts here; onUploadFinished chains the rest.
                FileUploader.uploadFile(filesToUpload[0], uploadDestination, null, this)
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * With 3 queued files, the first two successes each drop the head and start the next one, and
     * the third sees size 1, shows the completion snack and reloads. A page upload leaves the
     * queue empty, so it goes straight to the reload. A failure clears the queue, so the remaining
     * files are not uploaded.
     */
    override fun onUploadFinished(success: Boolean) {
        if (!success) {
            filesToUpload.clear()

            if (activity != null) {
                activity!!.snack(getString(R.string.upload_error))
            }

            return
        }

        if (filesToUpload.size > 1) {
            filesToUpload.removeAt(0)
            FileUploader.uploadFile(filesToUpload[0], uploadDestination, null, this)
        } else {
            if (activity != null) {
                activity!!.snack(getString(R.string.upload_complete))
            }

            showLoader()
            loadFolderFiles(filesAdapter.breadcrumbs.peek().path!!)
        }
    }

    fun openFolder(file: ASFile) {
        // The loader clears the old rows before the request, and appendFilesToAdapter later
        // removes it.
        showLoader()
        loadFolderFiles(file.path!!)
    }

    fun loadFolderFiles(path: String) {
        // An unsuccessful HTTP response is routed to onFailure, so both error paths show the same
        // snack.
        ASNetwork.listFiles(path, object : Callback<FileListResponse> {
            override fun onResponse(call: Call<FileListResponse>, response: Response<FileListResponse>) {
                if (!response.isSuccessful) {
                    onFailure(call, Throwable())
                    return
                }

                if (response.body()?.total!! > 0) {
                    when (wikiFilter) {
                        // If the filter leaves nothing, appendFilesToAdapter only removes the
                        // loading row, and the empty row 110 is not added; that row appears only
                        // when total is 0.
                        2 -> appendFilesToAdapter(response.body()?.files!!.filter {
                            it.type == "folder" || it.extension?.toLowerCase() == "md"
                        })

                        3 -> appendFilesToAdapter(response.body()?.files!!.filter {
                            it.type == "folder" || (it.name ?: "").substringAfterLast(".", "").toLowerCase() in setOf("gif", "jpg", "png", "jpeg")
                        })

                        else -> appendFilesToAdapter(response.body()?.files!!)
                    }
                } else {
                    // Replace the loading row (102) with the empty row (110)
                    view?.findViewById<FloatingActionButton>(R.id.wiki_files_plus_button)?.show()
                    filesAdapter.entries.removeAll { it == 102 }
                    filesAdapter.entries.add(110)
                    filesAdapter.notifyDataSetChanged()
                }
            }

            // The loading row is left in place after a failure.
            override fun onFailure(call: Call<FileListResponse>, t: Throwable) {
                if (activity != null) {
                    activity!!.snack(getString(R.string.file_list_error))
                }
            }
        })
    }

    /**
     * The header rows 106 to 108 survive, and clearing files restarts the file list at index 0 for
     * the next response.
     */
    fun showLoader() {
        // Drop file (109), empty (110) and loading (102) rows, then show a single loading row
        filesAdapter.files.clear()
        filesAdapter.entries.removeAll { it == 109 || it == 110 || it == 102 }
        filesAdapter.entries.add(102)
        filesAdapter.notifyDataSetChanged()
    }

    /**
     * Expects the loading row to be the last entry and adds one 109 per file, keeping entries in
     * step with files; [106,107,108,102] plus two files gives [106,107,108,109,109].
     */
    fun appendFilesToAdapter(files: List<ASFile>) {
        filesAdapter.files.addAll(files)

        filesAdapter.entries.let {
            if (it[it.size - 1] == 102) it.removeAt(it.size - 1)
            files.forEach { _ -> it.add(109) }
        }

        // Rows were both removed and added, so the whole list is redrawn.
        filesAdapter.notifyDataSetChanged()
    }
}
