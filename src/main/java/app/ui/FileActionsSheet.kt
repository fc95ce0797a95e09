/*
 * Bottom sheet offering open with, download, move, copy and delete for one ASFile taken from the
 * "FILE_EXTRA" argument, and reporting the chosen action to its parent fragment. onCreate binds
 * the parent as the FileListener and reads the file. onViewCreated hides the rows the file's flags
 * forbid and wires each row to a FileActionClickListener holding the row's index. A click turns
 * that index into an action code, passes the code and file to onFileAction, then dismisses the
 * sheet.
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
import com.valnenor.android.network.model.ASFile
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FileActionsSheet: BottomSheetDialogFragment() {

  private lateinit var callback: FileListener
  private lateinit var file: ASFile

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This sheet must be shown as a child of a fragment that implements
    // FileListener, or the cast throws in onCreate.
    callback = parentFragment as FileListener
    file = arguments?.getSerializable("FILE_EXTRA") as ASFile
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_files_bottom_sheet, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Only an explicit false hides a row, so a null flag leaves it shown; a folder never shows
    // download or open with.
    if(file.type == "folder" || file.canDownload == false) {
      view.findViewById<LinearLayout>(R.id.files_bottom_sheet_download).visibility = View.GONE
      view.findViewById<LinearLayout>(R.id.files_bottom_sheet_open_with).visibility = View.GONE
    }
    if(file.canMove == false) {
      view.findViewById<LinearLayout>(R.id.files_bottom_sheet_move).visibility = View.GONE
      view.findViewById<LinearLayout>(R.id.files_bottom_sheet_copy).visibility = View.GONE
    }
    if(file.canDelete == false) {
      view.findViewById<LinearLayout>(R.id.files_bottom_sheet_delete).visibility = View.GONE
    }

    // Hidden rows still get listeners, but a GONE view cannot be clicked.
    view.findViewById<LinearLayout>(R.id.files_bottom_sheet_open_with)
            .setOnClickListener(FileActionClickListener(0, this))
    view.findViewById<LinearLayout>(R.id.files_bottom_sheet_download)
            .setOnClickListener(FileActionClickListener(1, this))
    view.findViewById<LinearLayout>(R.id.files_bottom_sheet_move)
            .setOnClickListener(FileActionClickListener(2, this))
    view.findViewById<LinearLayout>(R.id.files_bottom_sheet_copy)
            .setOnClickListener(FileActionClickListener(3, this))
    view.findViewById<LinearLayout>(R.id.files_bottom_sheet_delete)
            .setOnClickListener(FileActionClickListener(4, this))

    // The listener is never removed, so on every layout pass the sheet is set to fully expanded
    // with a zero peek height; the !! throws if the dialog has no design_bottom_sheet frame.
    view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val behavior = BottomSheetBehavior.from(
                (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        )
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.peekHeight = 0
      }
    })
  }

  fun getCallback(): FileListener {
    return callback
  }

  fun getFile(): ASFile {
    return file
  }

  /**
   * Keeps only a row index and the sheet, and reads the callback and file from the sheet when the
   * click happens.
   */
  class FileActionClickListener(private val index: Int,
                                private val sheet: FileActionsSheet): View.OnClickListener {
    override fun onClick(view: View?) {
      // action codes passed to the listener
      sheet.getCallback().onFileAction(
              when(index) {
                // The row-to-code map is open with 207, download 204, move 205, copy 208 and
                // delete 206. Every action goes through onFileAction and is told apart only by this
                // code.
                0 -> 207
                1 -> 204
                2 -> 205
                3 -> 208
                4 -> 206
                else -> throw NullPointerException()
              },
              sheet.getFile()
      )
      // Dismissal comes after the callback, so the parent handles the action while the sheet is
      // still attached.
      sheet.dismiss()
    }
  }
}
