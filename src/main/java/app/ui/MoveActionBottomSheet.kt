package app.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.callback.ActionsCallback
import app.ui.adapter.ChannelSuggestionAdapter
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MoveActionBottomSheet : BottomSheetDialogFragment() {
    var actionId = -1L
    lateinit var actionListener: ActionsCallback
    lateinit var adapter: ChannelSuggestionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parent fragment must implement ActionsCallback, or this cast throws.
        actionListener = parentFragment as ActionsCallback
        // Arguments must carry "ACTION_ID_EXTRA". A null bundle makes the cast to Long throw.
        actionId = arguments?.getLong("ACTION_ID_EXTRA") as Long
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_move_bottom_sheet, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val filter = requireView().findViewById<EditText>(R.id.move_action_bottom_sheet_filter)
        filter.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // compoundDrawables[2] is the end drawable. A release within its width of the
                // right edge (in the field's own coordinates) clears the filter, drops focus and
                // consumes the touch.
                if (event.action == MotionEvent.ACTION_UP) {
                    if(requireView().findViewById<EditText>(R.id.move_action_bottom_sheet_filter).compoundDrawables[2] != null &&
                        event.x >= requireView().findViewById<EditText>(R.id.move_action_bottom_sheet_filter).width - requireView().findViewById<EditText>(R.id.move_action_bottom_sheet_filter).compoundDrawables[2].bounds.width()){
                        requireView().findViewById<EditText>(R.id.move_action_bottom_sheet_filter).setText("")
                        requireView().findViewById<EditText>(R.id.move_action_bottom_sheet_filter).clearFocus()
                        return true
                    }
                }
                // Other touches return false so the EditText still handles focus and typing.
                return false
            }
        })

        // The channel list loads once the view exists. The callback is handed this sheet.
        ASNetwork.channelList(false, ChannelListCallback(this))
    }

}
