/*
 * Lists actions by name as possible targets, with each row built around onTargetSelected so that a
 * choice can be passed back. As in the channel suggestion adapter, item count and binding read
 * filteredActions, which starts empty, so rows show only once entries are added to it.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ActionIdClickListener
import app.adapter.ActionIdHolder
import com.valnenor.android.R
import com.valnenor.android.network.model.Action

class MoveSubtaskAdapter(val actions: List<Action>,
                         fragment: DialogFragment,
                         val onTargetSelected: (Long) -> Unit)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val filteredActions: ArrayList<Action> = arrayListOf()

    override fun getItemCount(): Int = filteredActions.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ActionIdHolder
        val action = filteredActions[position]
        // A new ActionIdClickListener is set on every bind, so a reused row acts on the action now
        // at its position, not on the one it showed before.
        holder.rowView.setOnClickListener(ActionIdClickListener(holder, action))
        holder.rowView.findViewById<TextView>(R.id.action_move_subtask_target_name).text = action.name
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.action_move_subtask_target_view_holder, parent, false)
        return ActionIdHolder(view, onTargetSelected)
    }
}
