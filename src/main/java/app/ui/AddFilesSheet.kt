/*
 * Bottom sheet that lets the user choose between uploading and creating a folder. The choice goes
 * to the parent fragment's FileListener and the sheet then dismisses itself. onCreate reads two
 * permission flags from the arguments. onViewCreated hides the rows those flags disallow before
 * wiring the clicks. A layout listener then keeps the sheet fully expanded.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.callback.FileListener
import com.valnenor.android.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AddFilesSheet: BottomSheetDialogFragment() {
    lateinit var callback: FileListener
    /**
     * Both flags start true.
     */
    var canCreateFolder: Boolean = true
    var canUpload: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parent fragment must implement FileListener, otherwise this cast
        // throws ClassCastException.
        callback = this.parentFragment as FileListener
        // Bundle.getBoolean returns false for a missing key, so when arguments exist but lack a
        // flag the row is hidden; only null arguments keep the default true.
        canCreateFolder = arguments?.getBoolean("CAN_CREATE_FOLDER_EXTRA") ?: true
        canUpload = arguments?.getBoolean("CAN_UPLOAD_EXTRA") ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_add_files_bottom_sheet, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden rows still receive click listeners below, but a GONE view cannot be tapped.
        if (!canCreateFolder) {
            requireView().findViewById<LinearLayout>(R.id.add_files_bottom_sheet_folder).visibility = View.GONE
        }
        if (!canUpload) {
            requireView().findViewById<LinearLayout>(R.id.add_files_bottom_sheet_upload).visibility = View.GONE
        }
        // Each row calls exactly one callback method and then dismisses, so the sheet never stays
        // open after a choice.
        requireView().findViewById<LinearLayout>(R.id.add_files_bottom_sheet_upload).setOnClickListener {
            callback.onUploadRequested()
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.add_files_bottom_sheet_folder).setOnClickListener {
            callback.onNewFolderRequested()
            dismiss()
        }
        // Expands the sheet after each layout with peek height 0, so there is no half-open resting
        // position.
        view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog = dialog as BottomSheetDialog
                val sheetInternal = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
                val bottomSheetBehavior = BottomSheetBehavior.from(sheetInternal)
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetBehavior.peekHeight = 0
            }
        })
    }
}
