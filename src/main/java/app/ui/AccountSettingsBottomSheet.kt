/*
 * Shows a bottom sheet with two account rows, one for the profile picture and one for the profile,
 * and passes the chosen row to the host activity through AccountMenuListener. onCreate takes the
 * callback from the activity before any view exists. onViewCreated then gives each row a
 * ClickHandler with an action code and adds a global layout listener that forces the sheet fully
 * open. Each click calls the listener and then dismisses the sheet.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.valnenor.android.R
import app.callback.AccountMenuListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class AccountSettingsBottomSheet : BottomSheetDialogFragment() {
    /**
     * Set in onCreate and read by ClickHandler on each click, so a click handled before onCreate
     * would throw because the lateinit is still unset.
     */
    lateinit var callback: AccountMenuListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement AccountMenuListener, otherwise this cast throws
        // when the sheet is created.
        callback = activity as AccountMenuListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_settings_bottom_sheet, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Action code 0 here and 1 below must match the branches in ClickHandler.onClick.
        requireView().findViewById<LinearLayout>(R.id.account_bottom_sheet_picture)
            .setOnClickListener(ClickHandler(0, this))
        requireView().findViewById<LinearLayout>(R.id.account_bottom_sheet_profile)
            .setOnClickListener(ClickHandler(1, this))

        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // The listener is never removed, so this runs on every layout pass, not once. Each
            // pass sets the state to expanded and the peek height to 0, so the sheet has no partly
            // visible collapsed height.
            override fun onGlobalLayout() {
                // design_bottom_sheet is the container view that the Material BottomSheetDialog
                // creates. The !! checks throw if the dialog is null or that view is not found.
                val sheetDialog = dialog as BottomSheetDialog?
                val bottomSheetInternal = sheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheetInternal!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.peekHeight = 0
            }
        })
    }

    /**
     * Action 0 calls onProfilePictureChosen and action 1 calls onAccountSettingsChosen, and both then dismiss the sheet. Any other
     * code throws.
     */
    class ClickHandler(val action: Int, val sheet: AccountSettingsBottomSheet) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            if (action == 0) {
                sheet.callback.onProfilePictureChosen()
                sheet.dismiss()
            } else if (action == 1) {
                sheet.callback.onAccountSettingsChosen()
                sheet.dismiss()
            } else {
                throw NullPointerException()
            }
        }
    }
}
