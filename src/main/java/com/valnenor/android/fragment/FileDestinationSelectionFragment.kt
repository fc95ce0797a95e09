/*
 * Shows a dialog in which the user browses folders to pick where a file or folder should be moved
 * or copied. The breadcrumb stack passed in the arguments is shared with the adapter, and the top
 * entry is always the folder currently listed. onCreate must build the adapter before
 * onViewCreated fills its row types and requests the first listing. Opening a folder, going up or
 * tapping a breadcrumb changes the stack and then reloads through goToFolder. Confirming passes
 * the top breadcrumb's path to callback and pops the activity's back stack.
 */
package com.valnenor.android.fragment

import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.hideAppBar
import app.chat.ui.showAppBar
import app.callback.FileListener
import app.callback.DestinationListener
import app.ui.FileActionsSheet
import app.ui.FileListCallback
import app.ui.adapter.FilesAdapter
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.google.android.material.button.MaterialButton
import java.util.Stack

class FileDestinationSelectionFragment : DialogFragment(), FileListener {

    lateinit var filesAdapter: FilesAdapter
    /**
     * Must be assigned before the confirm button is tapped, or the lateinit access throws.
     */
    lateinit var callback : DestinationListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Slide(Gravity.BOTTOM)
        // The adapter holds this same Stack object, so pushes and pops made here are what the
        // adapter reads.
        val breadcrumbs = arguments?.getSerializable("BREADCRUMBS_EXTRA") as Stack<ASFile>
        val entries = arrayListOf<Int>()
        val files = arrayListOf<ASFile>()
        filesAdapter = FilesAdapter(entries, files, breadcrumbs, true, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The app bar stays hidden while this view exists, and onDestroyView shows it again.
        activity?.let { hideAppBar(it) }
        return inflater.inflate(R.layout.fragment_files_edit, container, false)
    }

    override fun onDestroyView() {
        activity?.let { showAppBar(it) }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val file = arguments?.getSerializable("FILE_EXTRA") as ASFile
        val action = arguments?.getInt("FILE_ACTION_EXTRA") as Int
        val moveButton = requireView().findViewById<MaterialButton>(R.id.files_move_button)
        // 205 requests a move, any other action a copy
        moveButton.text = if (file.type == "folder") {
            if (action == 205) requireContext().getString(R.string.move_folder)
            else requireContext().getString(R.string.copy_folder)
        } else {
            if (action == 205) requireContext().getString(R.string.move_file)
            else requireContext().getString(R.string.copy_file)
        }

        // row view types shown by the adapter
        filesAdapter.entries.clear()
        filesAdapter.entries.add(106)
        filesAdapter.entries.add(107)
        filesAdapter.entries.add(108)
        filesAdapter.entries.add(102)

        val rv = requireView().findViewById<RecyclerView>(R.id.files_move_recyclerview)
        rv.adapter = filesAdapter

        // The first listing uses the top breadcrumb directly, so goToFolder's button enabling does
        // not run yet.
        val path = filesAdapter.breadcrumbs.peek().path!!
        ASNetwork.listFiles(path, FileListCallback(this))

        val backButton = requireView().findViewById<ImageView>(R.id.move_files_back_button)
        backButton.setOnClickListener(ButtonClickListener(0, this))

        val button = requireView().findViewById<MaterialButton>(R.id.files_move_button)
        button.setOnClickListener(ButtonClickListener(1, this))
    }

    /**
     * Action 0 is the back arrow and action 1 is the confirm button, as set in onViewCreated.
     */
    class ButtonClickListener(private val action: Int,
                              private val fragment: FileDestinationSelectionFragment) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (action) {
                // Back leaves without notifying callback.
                0 -> fragment.activity.let { activity ->
                    (activity as AppCompatActivity).supportFragmentManager.popBackStack()
                }

                // The chosen destination is always the folder currently on top of the stack, not a
                // tapped row.
                1 -> fragment.let { picker ->
                    picker.callback.onDestinationChosen(picker.filesAdapter.breadcrumbs.peek().path!!)
                    picker.activity.let { activity ->
                        (activity as AppCompatActivity).supportFragmentManager.popBackStack()
                    }
                }

                else -> throw NullPointerException()
            }
        }
    }

    fun goToFolder(folder: ASFile) {
        filesAdapter.files.clear()
        // This removes every 109, 110 and 102 entry and then appends one 102. After each
        // navigation, 102 therefore appears once, at the end, and earlier entries keep their
        // order.
        filesAdapter.entries.removeAll { it == 109
                || it == 110 || it == 102 }
        filesAdapter.entries.add(102)
        filesAdapter.notifyDataSetChanged()

        val button = requireView().findViewById<MaterialButton>(R.id.files_move_button)
        // Enabling depends on the stack's top, which equals folder for every caller here, so the
        // button is enabled only when that path is non-empty.
        button.isEnabled = filesAdapter.breadcrumbs.peek().path != ""

        ASNetwork.listFiles(folder.path!!, FileListCallback(this))
    }

    override fun onFileOpened(file: ASFile) {
        when (file.type) {
            "folder" -> {
                // Pushing before goToFolder makes the opened folder both the breadcrumb top and
                // the listed folder, while non-folder entries are ignored.
                filesAdapter.breadcrumbs.push(file)
                goToFolder(filesAdapter.breadcrumbs.peek())
            }

            else -> { }
        }
    }

    override fun onFileMenuRequested(file: ASFile) {
        // The sheet receives the file under the same FILE_EXTRA key and is owned by this
        // fragment's child manager.
        val fileActionSheet = FileActionsSheet()
        val args =  Bundle()
        args.putSerializable("FILE_EXTRA", file)
        fileActionSheet.arguments = args
        fileActionSheet.show(childFragmentManager, FileActionsSheet::class.java.name)
    }

    /**
     * The upload, file-action and new-folder events do nothing in this picker.
     */
    override fun onUploadRequested() {}

    override fun onFileAction(actionCode: Int, file: ASFile) {}

    override fun onFolderUpRequested() {
        // The bottom breadcrumb is never popped, so peek always has an entry to list.
        if (filesAdapter.breadcrumbs.size > 1) {
            filesAdapter.breadcrumbs.pop()
            goToFolder(filesAdapter.breadcrumbs.peek())
        }
    }

    override fun onNewFolderRequested() {}

    override fun onBreadcrumbClicked(crumb: ASFile) {
        // Entries are popped until the top matches the crumb's path. For example, the stack root,
        // A, B with crumb A pops B, and A is then listed.
        while (filesAdapter.breadcrumbs.peek().path != crumb.path
            && filesAdapter.breadcrumbs.size > 0) {
            filesAdapter.breadcrumbs.pop()
        }

        goToFolder(filesAdapter.breadcrumbs.peek())
    }
}
