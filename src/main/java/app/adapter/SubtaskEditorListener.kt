/*
 * Handles the done key in the add-subtask field: a non-blank trimmed title hides the keyboard,
 * drops focus and reports a new subtask under this action.
 */
package app.adapter

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.network.model.Action
import com.valnenor.android.viewholder.ActionViewHolder

class SubtaskEditorListener(
    private val holder: ActionViewHolder,
    private val action: Action
): TextView.OnEditorActionListener
{
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Trimming first means input of only spaces counts as blank and is not added.
            val newTitle = holder.itemView.findViewById<EditText>(R.id.action_add_subtask_field).text.toString().trim()
            if (newTitle.isNotBlank()) {
                // Hide the keyboard and stop editing
                val imm = holder.itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(holder.itemView.findViewById<EditText>(R.id.action_add_subtask_field).windowToken, 0)
                holder.itemView.findViewById<EditText>(R.id.action_add_subtask_field).clearFocus()

                // Report the change to callback
                holder.callback.onSubtaskAdded(action.id!!, newTitle)
                // Returning true consumes the done action; every other IME action or a blank title
                // falls through to false for default handling.
                return true
            }
        }

        return false
    }
}
