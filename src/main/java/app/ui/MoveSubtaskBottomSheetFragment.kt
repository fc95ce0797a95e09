/*
 * Shows the action list passed in arguments inside a bottom sheet, with a text filter and a
 * tap-to-clear icon in the filter field. onCreate takes the action id, the list and the parent's
 * callback. onViewCreated builds a MoveSubtaskAdapter and fills its filteredActions, which
 * FilterTextWatcher later rewrites as the user types.
 */
package app.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.callback.ActionsCallback
import app.ui.adapter.MoveSubtaskAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valnenor.android.R
import com.valnenor.android.fragment.MoveToActionPopulateListCallback
import com.valnenor.android.network.model.Action

class MoveSubtaskBottomSheetFragment(): BottomSheetDialogFragment() {

    companion object {
        const val ACTION_ID_EXTRA = "ACTION_ID_EXTRA"
        const val ACTIONS_EXTRA = "ACTIONS_EXTRA"
    }

    var listener: ActionsCallback? = null
    /**
     * Holds -1 until onCreate reads ACTION_ID_EXTRA. getLong gives 0 for a missing key, and the
     * cast throws when arguments is null.
     */
    var actionId = -1L
    var actions: List<Action>? = null
    var adapter: MoveSubtaskAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parent fragment must implement ActionsCallback. The cast throws otherwise, so this
        // fragment has to be added as a child of such a fragment.
        listener = parentFragment as ActionsCallback
        actionId = arguments?.getLong(ACTION_ID_EXTRA) as Long
        // The cast throws unless ACTIONS_EXTRA holds a serialized List, so callers must supply the
        // list when creating the fragment.
        @Suppress("UNCHECKED_CAST")
        actions = arguments?.getSerializable(ACTIONS_EXTRA) as List<Action>
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_move_subtask_bottom_sheet, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // filter clear option
        view.findViewById<EditText>(R.id.move_subtask_bottom_sheet_filter).setOnTouchListener{_: View, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // Index 2 of compoundDrawables is the right-hand drawable. Without one, taps fall
                // through to normal EditText handling.
                if (view.findViewById<EditText>(R.id.move_subtask_bottom_sheet_filter).compoundDrawables[2] != null) {
                    // A tap counts as hitting the icon when x lies within the icon's width of the
                    // right edge, in the field's own coordinates. For example, width 1000 and icon
                    // width 48 give x >= 952.
                    if (motionEvent.x >= (view.findViewById<EditText>(R.id.move_subtask_bottom_sheet_filter).width - view.findViewById<EditText>(R.id.move_subtask_bottom_sheet_filter).compoundDrawables[2]!!.bounds.width())) {
                        view.findViewById<EditText>(R.id.move_subtask_bottom_sheet_filter).setText("")
                        view.findViewById<EditText>(R.id.move_subtask_bottom_sheet_filter).clearFocus()
                        // Returning true consumes the tap, so the EditText's own touch handling
                        // never sees it.
                        return@setOnTouchListener true
                    }
                }
            }
            // Every other event, including down and move, is left to the EditText.
            return@setOnTouchListener false
        }

        val loader = view.findViewById<View>(R.id.fragment_move_subtask_loader)
        // The list comes straight from arguments, so nothing loads and the spinner is hidden at
        // once.
        loader.visibility = View.GONE

        // list creation
        adapter = MoveSubtaskAdapter(
            actions!!,
            this,
            MoveToActionPopulateListCallback(this)
        )
        // The list starts unfiltered; FilterTextWatcher clears and refills this same collection.
        adapter!!.filteredActions.addAll(actions!!)

        // filter text watcher
        val filter = view.findViewById<EditText>(R.id.move_subtask_bottom_sheet_filter)
        // Attached only after the adapter exists, because the watcher dereferences
        // fragment.adapter with !!.
        filter.addTextChangedListener(FilterTextWatcher(this))

        // set adapter
        view.findViewById<RecyclerView>(R.id.move_subtask_bottom_sheet_recyclerview).adapter = adapter
    }
}
