/*
 * Lists action suggestions from two parallel lists: viewTypes gives each position's row kind and
 * actions gives the action at that same index, so both must line up. Type 102 makes a progress-bar
 * placeholder; every other type makes an ActionSuggestionViewHolder carrying the listener. A bound
 * suggestion row shows the action's name and hands clicks to an ActionDispatchListener holding
 * that action.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ActionDispatchListener
import app.adapter.ActionSuggestionViewHolder
import app.adapter.PlaceholderViewHolder
import app.callback.SuggestionListener
import com.valnenor.android.R
import com.valnenor.android.network.model.Action
import kotlinx.android.synthetic.main.user_suggestion_view_holder.view.*

class ActionSuggestionAdapter(
    val viewTypes: ArrayList<Int>,
    val actions: ArrayList<Action>,
    val listener: SuggestionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The row count comes from viewTypes, not actions, so a loader entry adds a row with no action
    // behind it.
    override fun getItemCount(): Int {
        return viewTypes.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypes[position]
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Only type 111 rows are bound; the loader stays as inflated. actions is read at the same
        // index as viewTypes.
        when (viewTypes[position]) {
            // 111: a tag suggestion
            111 -> {
                // The cast holds because onCreateViewHolder builds ActionSuggestionViewHolder for every
                // type except 102.
                val actionHolder = holder as ActionSuggestionViewHolder
                val item = actions[position]
                // A fresh listener is attached on each bind, so a reused holder reports the action
                // now at this position rather than its previous one.
                actionHolder.itemView.setOnClickListener(
                    ActionDispatchListener(
                        actionHolder,
                        item
                    )
                )
                // Every suggestion row shows the tag icon, whatever the action is.
                actionHolder.itemView.user_suggestion_name.text = item.name
                actionHolder.itemView.user_suggestion_profile_picture.setImageResource(R.drawable.ic_action_tag)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // 102: loader
            102 ->
                PlaceholderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.progress_bar, parent, false)
                )
            else -> ActionSuggestionViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.user_suggestion_view_holder, parent, false),
                listener
            )
        }
    }
}
