/*
 * Bottom sheet offering move, subtask, delete and edit choices for one Action. Each choice is
 * forwarded to the parent fragment and then the sheet closes itself. onCreate reads the callback
 * from the parent and the action from the arguments, so both are set before onViewCreated wires
 * the rows. The action's parentId decides which move rows are visible. A layout listener forces
 * the sheet fully open.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.callback.ActionsCallback
import com.valnenor.android.R
import com.valnenor.android.network.model.Action
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ActionSettingsSheet: BottomSheetDialogFragment() {
    lateinit var callback: ActionsCallback
    /**
     * Null when the arguments hold no ACTION_EXTRA; the id-based handlers then pass -1 instead of
     * failing.
     */
    var action: Action? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parent fragment must implement ActionsCallback, otherwise this cast
        // throws ClassCastException.
        callback = this.parentFragment as ActionsCallback
        action = arguments?.getSerializable("ACTION_EXTRA") as Action?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_action_settings_bottom_sheet, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An action with a parentId hides the plain move row, and one without hides both subtask
        // rows, so only one set of move choices is ever visible.
        if (action?.parentId != null) {
            requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_move).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_move_subtask).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_move_subtask_new).visibility = View.GONE
        }
        requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_move).setOnClickListener {
            // Every handler reads the id at click time, so a null action gives -1.
            val actionId = action?.id ?: -1
            callback.onMoveActionChosen(actionId)
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_move_subtask).setOnClickListener {
            val actionId = action?.id ?: -1
            callback.onMoveSubtaskChosen(actionId)
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_move_subtask_new).setOnClickListener {
            val actionId = action?.id ?: -1
            callback.onMoveToTopLevelChosen(actionId)
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_delete).setOnClickListener {
            val actionId = action?.id ?: -1
            // Delete also passes the parent id, with -1 when the action has none.
            val parentId = action?.parentId ?: -1
            callback.onActionDeleteChosen(actionId, parentId)
            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.action_bottom_sheet_edit).setOnClickListener {
            callback.onActionEditChosen(action!!)
            dismiss()
        }
        // Runs after every layout pass and sets the sheet to expanded with a peek height of 0, so
        // it opens fully instead of at a partial height.
        view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Relies on BottomSheetDialogFragment creating a BottomSheetDialog as its dialog.
                val dialog = dialog as BottomSheetDialog
                // Reaches the Material library's own sheet container by its id to get its
                // BottomSheetBehavior; the !! throws if the dialog holds no such view.
                val sheetInternal = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
                val bottomSheetBehavior = BottomSheetBehavior.from(sheetInternal)
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetBehavior.peekHeight = 0
            }
        })
    }

}
