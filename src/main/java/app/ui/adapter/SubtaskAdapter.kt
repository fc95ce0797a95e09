/*
 * Binds each Action into a subtask row with a title, a due time and colored status marker, a
 * completion checkbox, up to three assignee avatars and a line of names. Rows are created with the
 * shared ActionsCallback. Every bind attaches a fresh SubtaskCheckListener and
 * SubtaskClickListener for the row's current action. Status 1 counts as completed throughout: it
 * hides the due details and checks the box.
 */
package app.ui.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SubtaskCheckListener
import app.adapter.SubtaskClickListener
import app.adapter.SubtaskViewHolder
import app.callback.ActionsCallback
import app.chat.ui.RelativeTimeFormat
import app.shared.AppState
import c.c.a.a.Utils
import com.valnenor.android.R
import com.valnenor.android.network.model.Action

/**
 * Binds Action rows; onCreateViewHolder always makes a SubtaskViewHolder, so the cast in onBindViewHolder
 * relies on that.
 */
class SubtaskAdapter(val actions: ArrayList<Action> = ArrayList(), val callback: ActionsCallback)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return actions.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every bound holder is marked not recyclable, so RecyclerView does not hand these row
        // views to other positions while this stays set.
        holder.setIsRecyclable(false)
        val viewHolder = holder as SubtaskViewHolder
        val action = actions[position]
        val view = viewHolder.itemView
        view.findViewById<TextView>(R.id.action_child_header_title).text = action.name
        val status = action.status
        val dueOnTs = action.dueOnTs
        // The due text and marker are hidden when there is no due time or the action is completed;
        // for example, status 1 with a due time still shows neither.
        if (dueOnTs == null || status == 1) {
            view.findViewById<TextView>(R.id.action_child_header_details).visibility = View.GONE
            view.findViewById<View>(R.id.action_child_header_color).visibility = View.GONE
        } else {
            val dueTxt = view.findViewById<TextView>(R.id.action_child_header_details)
            dueTxt.visibility = View.VISIBLE
            viewHolder.itemView.findViewById<View>(R.id.action_child_header_color).visibility = View.VISIBLE
            dueTxt.text = dueOnTs.let {
                val ctx = viewHolder.itemView.context
                RelativeTimeFormat.describeDueTime(ctx, it)
            }
            val colorView: View = view.findViewById(R.id.action_child_header_color)
            // Status 0 picks overdue or pending by whether the due time is already past. Any other
            // status reaching here, such as 2, gets the completed background, since status 1 never
            // gets this far.
            if (status == 0) {
                val res = if (RelativeTimeFormat.isPast(dueOnTs)) R.drawable.overdue_background else R.drawable.pending_background
                colorView.background = view.context.getDrawable(res)
            } else {
                colorView.background = view.context.getDrawable(R.drawable.completed_background)
            }
        }
        // Checked state is set before the listener is attached, so restoring the state does not
        // fire the new SubtaskCheckListener.
        view.findViewById<CheckBox>(R.id.action_child_checkbox).isChecked = status == 1
        view.findViewById<CheckBox>(R.id.action_child_checkbox).setOnCheckedChangeListener(SubtaskCheckListener(holder, action))
        val users = action.users
        // A null user list and an empty one both hide the whole assignee area.
        if (users == null || users.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.action_child_header_assignees).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.action_child_header_assignees).visibility = View.VISIBLE
            // Avatar slots follow the count: one user hides slots 2 and 3, two users hide slot 3,
            // and three or more fill and show all three slots; users after the third get no
            // avatar.
            when (users.size) {
                1 -> {
                    viewHolder.bindAvatar(users[0], view.findViewById(R.id.action_child_header_assignee_1))
                    view.findViewById<ImageView>(R.id.action_child_header_assignee_2).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.action_child_header_assignee_3).visibility = View.GONE
                }
                2 -> {
                    viewHolder.bindAvatar(users[0], view.findViewById(R.id.action_child_header_assignee_1))
                    viewHolder.bindAvatar(users[1], view.findViewById(R.id.action_child_header_assignee_2))
                    view.findViewById<ImageView>(R.id.action_child_header_assignee_3).visibility = View.GONE
                }
                else -> {
                    viewHolder.bindAvatar(users[0], view.findViewById(R.id.action_child_header_assignee_1))
                    viewHolder.bindAvatar(users[1], view.findViewById(R.id.action_child_header_assignee_2))
                    viewHolder.bindAvatar(users[2], view.findViewById(R.id.action_child_header_assignee_3))
                    view.findViewById<ImageView>(R.id.action_child_header_assignee_2).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.action_child_header_assignee_3).visibility = View.VISIBLE
                }
            }
            // Only the first user sets the lead name, and the you_label string replaces it when
            // Utils.isSameId returns true for that user's id.
            val isMe = Utils.isSameId(AppState, users[0].id)
            val name = if (isMe) view.context.getString(R.string.you_label) else users[0].name
            var label = name
            if (users.size > 1) {
                // With more users, the lead name and the count of the others fill
                // files_extra_selected_detail, and every … is removed; for example, 4 users pass
                // the name and 3.
                label = view.context.getString(R.string.files_extra_selected_detail, name, (users.size - 1)).replace("…", "")
            }
            val namesText = SpannableString(label)
            val boldSpan = StyleSpan(Typeface.BOLD)
            // Only the first assignee's name is bold
            namesText.setSpan(boldSpan, 0, name!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            view.findViewById<TextView>(R.id.action_child_header_assignees_names).text = namesText
        }
        // Row clicks go to a new SubtaskClickListener for this action, attached to the root view
        // of the item view.
        holder.itemView.rootView.setOnClickListener(SubtaskClickListener(holder, action))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.action_child_view_holder, parent, false)
        return SubtaskViewHolder(view, callback)
    }
}
