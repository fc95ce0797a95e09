/*
 * Bottom sheet offering two choices, a new page or an image upload, that forwards the chosen one
 * to its parent fragment through WikiAddListener and then dismisses itself. onCreate binds the
 * callback, onViewCreated attaches option listeners with action codes 0 and 1, and a layout
 * listener forces the sheet fully open.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.callback.WikiAddListener
import com.valnenor.android.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AddWikiFilesBottomSheet : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var callback: WikiAddListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sheet must be shown as a child of a fragment that implements WikiAddListener. Otherwise
        // this cast throws.
        callback = parentFragment as WikiAddListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_wiki_files_bottom_sheet,
                container, false)
    }

    /**
     * action is an integer code matched in onClick; a value other than 0 or 1 calls nothing and
     * leaves the sheet open. owner supplies both the callback and dismiss.
     */
    class WikiFileOptionListener(private val action: Int, private val owner: AddWikiFilesBottomSheet) : View.OnClickListener {

        override fun onClick(v: View?) {
            when(action) {
                0 -> {
                    // The page option maps to onNewPageRequested and the image option to
                    // onImageUploadRequested. Both dismiss the sheet.
                    owner.callback.onNewPageRequested()
                    owner.dismiss()
                }
                1 -> {
                    owner.callback.onImageUploadRequested()
                    owner.dismiss()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.add_wiki_files_bottom_sheet_page).setOnClickListener(WikiFileOptionListener(0, this@AddWikiFilesBottomSheet))
        requireView().findViewById<LinearLayout>(R.id.add_wiki_files_bottom_sheet_image).setOnClickListener(WikiFileOptionListener(1, this@AddWikiFilesBottomSheet))
        // The listener is never removed, so it runs on every layout pass and re-expands the sheet
        // each time; dialog!! throws if the fragment has no dialog.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog = dialog!! as BottomSheetDialog
                val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout

                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // A peek height of 0 leaves no visible collapsed part, so the sheet is either
                // fully open or hidden.
                behavior.peekHeight = 0
            }
        })
    }
}
