/*
 * Hides the action header's assignee, details and color views while the watched view has focus,
 * and on focus loss brings each back only when the action has data for it.
 */
package app.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.network.model.Action
import com.valnenor.android.viewholder.ActionViewHolder

class ActionFocusListener(
    private val holder: ActionViewHolder,
    private val action: Action
): View.OnFocusChangeListener
{
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Hide meta information while focused
        if (hasFocus) {
            val meta = holder.itemView.findViewById<View>(R.id.action_header_assignees) as LinearLayout
            meta.visibility = View.GONE
            (holder.itemView.findViewById<View>(R.id.action_header_details) as TextView).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.action_header_color).visibility = View.GONE
        } else {
            // Nothing is restored unconditionally: assignees need a non-empty users list, while
            // details and color both depend on a due timestamp, so with neither present all three
            // stay hidden.
            if (!action.users.isNullOrEmpty()) {
                (holder.itemView.findViewById<View>(R.id.action_header_assignees) as LinearLayout).visibility = View.VISIBLE
            }
            if (action.dueOnTs != null) {
                (holder.itemView.findViewById<View>(R.id.action_header_details) as TextView).visibility = View.VISIBLE
                holder.itemView.findViewById<View>(R.id.action_header_color).visibility = View.VISIBLE
            }
        }
    }
}
