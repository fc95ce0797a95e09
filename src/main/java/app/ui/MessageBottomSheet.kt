/*
 * Shows a bottom sheet of actions for one chat message and hands the chosen action back to the
 * parent fragment. onCreate must run first because it fetches the listener and the message that
 * the view setup relies on. Each row reports its own code along with the message, then dismisses
 * the sheet.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.callback.ChatListener
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.model.Message
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MessageBottomSheet : BottomSheetDialogFragment() {

    lateinit var callback: ChatListener
    lateinit var message: Message

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws unless the sheet is shown as a child of a fragment that implements ChatListener.
        callback = parentFragment as ChatListener
        // Expects a serialized Message under this key; a missing argument makes the cast throw.
        message = arguments?.getSerializable("MESSAGE_EXTRA") as Message
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the message's author sees the edit and delete rows and their separator.
        if (message.userId != AppState.user.id) {
            view.findViewById<View>(R.id.bottom_sheet_separator).visibility = View.GONE
            view.findViewById<TextView>(R.id.bottom_sheet_delete).visibility = View.GONE
            view.findViewById<TextView>(R.id.bottom_sheet_edit).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.bottom_sheet_react).setOnClickListener {
            // Codes 200 to 203 go to react, reply, edit and delete, in that order.
            callback.onMessageAction(200, message)
            dismiss()
        }

        view.findViewById<TextView>(R.id.bottom_sheet_reply).setOnClickListener {
            callback.onMessageAction(201, message)
            dismiss()
        }

        view.findViewById<TextView>(R.id.bottom_sheet_edit).setOnClickListener {
            callback.onMessageAction(202, message)
            dismiss()
        }

        view.findViewById<TextView>(R.id.bottom_sheet_delete).setOnClickListener {
            callback.onMessageAction(203, message)
            dismiss()
        }

        // Runs on every layout pass, so each layout forces the sheet fully open again with a peek
        // height of 0.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val bottomSheet = (dialog as BottomSheetDialog?)!!
                .findViewById<FrameLayout>(R.id.design_bottom_sheet)

            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            behavior.peekHeight = 0
        }
    }
}
