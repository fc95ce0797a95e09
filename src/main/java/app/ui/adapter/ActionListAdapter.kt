/*
 * Feeds a RecyclerView from two parallel lists: viewTypes sets how many rows exist and which
 * layout each row inflates, and actions supplies the data for rows drawn as actions.
 * onCreateViewHolder picks a loader, empty-list or action layout from the row's view type.
 * onBindViewHolder then fills each action row with its title, due-time strip, assignee avatars and
 * names, a completion checkbox and, when children exist, a nested subtask list. New listener
 * objects are attached on every bind and receive the holder and its action. Placeholder rows are
 * only faded in.
 */
package app.ui.adapter

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ActionCheckedListener
import app.adapter.ActionChevronClickListener
import app.adapter.ActionFocusListener
import app.adapter.PlaceholderViewHolder
import app.adapter.SubtaskEditorListener
import app.callback.ActionsCallback
import app.chat.ui.RelativeTimeFormat
import app.shared.AppState
import c.c.a.a.Utils
import com.valnenor.android.R
import com.valnenor.android.network.model.Action
import com.valnenor.android.viewholder.ActionViewHolder
import kotlinx.android.synthetic.main.action_view_holder.view.*
import kotlin.math.roundToInt

/**
 * Both lists are read at the same adapter position. For every position whose view type builds an
 * ActionViewHolder, actions must hold an entry at that index, or binding throws
 * IndexOutOfBoundsException. The listener is passed to every ActionViewHolder this adapter
 * creates.
 */
class ActionListAdapter(
    val viewTypes: ArrayList<Int>,
    val actions: ArrayList<Action>,
    var actionId: Long,
    val listener: ActionsCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The row count comes from viewTypes alone, so loader and empty-list rows count without
     * needing an Action.
     */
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
        if (holder is ActionViewHolder) {

            // This stops RecyclerView from returning the holder to its pool for reuse at another
            // position, so the listeners, spans and avatars set below stay with the row they were
            // bound for.
            holder.setIsRecyclable(false)

            val action = actions[position]
            holder.action = action

            holder.itemView.action_header_title.text = action.name
            // Without a due time, both the date text and the colored status strip are hidden. With
            // one, the strip's background is chosen below.
            if (action.dueOnTs == null) {
                holder.itemView.action_header_details.visibility = View.GONE
                holder.itemView.action_header_color.isVisible = false
            } else {
                holder.itemView.action_header_details.visibility = View.VISIBLE
                holder.itemView.action_header_color.isVisible = true
                holder.itemView.action_header_details.text =
                    RelativeTimeFormat.describeDueTime(
                        holder.itemView.context,
                        action.dueOnTs!!
                    )

                //set background based on it is completed/overdue/pending
                if (action.status != 0) { //completed
                    holder.itemView.action_header_color.background =
                        holder.itemView.context.getDrawable(R.drawable.completed_background)
                } else {
                    // An action with status 0 is drawn as overdue once its due time lies in the
                    // past, and as pending otherwise.
                    val drawable = if (RelativeTimeFormat.isPast(time = action.dueOnTs)) {
                        R.drawable.overdue_background
                    } else {
                        R.drawable.pending_background
                    }
                    holder.itemView.action_header_color.background =
                        holder.itemView.context.getDrawable(drawable)
                }
            }

            holder.itemView.action_chevron.setOnClickListener(
                ActionChevronClickListener(
                    holder,
                    action
                )
            )

            // Measures with zero specs, which Android reads as UNSPECIFIED. This lets the view
            // take its natural size before its width is overridden below.
            holder.itemView.rootView.measure(0, 0)
            // Density is rounded to a whole number, and the expression is integer arithmetic
            // evaluated left to right. For density 2.75 (rounded to 3) and a 400dp screen, 3 * 400
            // / 2 - 32 * 3 gives 504 px. The next statement widens that by 1.6 to 806 px.
            val pxWidth =
                holder.itemView.context.resources.displayMetrics.density.roundToInt() * holder.itemView.context.resources.configuration.screenWidthDp / 2 - (32 * holder.itemView.context.resources.displayMetrics.density.roundToInt())
            holder.itemView.rootView.layoutParams.apply {
                width = (pxWidth * 1.6).roundToInt()
            }

            holder.itemView.action_add_subtask_field.onFocusChangeListener =
                ActionFocusListener(holder, action)
            holder.itemView.action_add_subtask_field.setOnEditorActionListener(
                SubtaskEditorListener(
                    holder,
                    action
                )
            )
            // The box is checked only when status is exactly 1, so a null status or any other
            // value leaves it unchecked.
            holder.itemView.action_checkbox.isChecked =
                holder.action.status != null &&
                    holder.action.status == 1

            holder.itemView.action_checkbox.setOnCheckedChangeListener(
                ActionCheckedListener(
                    holder
                )
            )

            // A new SubtaskAdapter is built from a copy of the children on each bind, and the
            // holder's itemTouchHelper value is attached to the nested list. With null or empty
            // children, neither is set.
            if (!holder.action.children.isNullOrEmpty()) {
                val adapter = SubtaskAdapter(arrayListOf(), holder.callback)
                adapter.actions.addAll(holder.action.children!!)
                holder.itemView.action_substaks_recyclerview.adapter = adapter
                holder.itemTouchHelper.value.attachToRecyclerView(holder.itemView.action_substaks_recyclerview)
            }


            //show up to three assignee avatars and the assignee names
            if (holder.action.users.isNullOrEmpty()) {
                holder.itemView.action_header_assignees.visibility = View.GONE
            } else {
                holder.itemView.action_header_assignees.visibility = View.VISIBLE
                val users = holder.action.users!!
                // One user fills only the first avatar slot, and two users fill two slots. Three
                // or more fill all three slots and make slots two and three visible, so users past
                // the third appear only through the count in the names text.
                if (users.size == 1) {
                    holder.loadAvatar(
                        users[0],
                        holder.itemView.action_header_assignee_1
                    )

                    holder.itemView.action_header_assignee_2.visibility =
                        View.GONE
                    holder.itemView.action_header_assignee_3.visibility =
                        View.GONE

                } else if (users.size == 2) {
                    holder.loadAvatar(
                        users[0],
                        holder.itemView.action_header_assignee_1
                    )
                    holder.loadAvatar(
                        users[1],
                        holder.itemView.action_header_assignee_2
                    )
                    holder.itemView.action_header_assignee_3.visibility =
                        View.GONE

                } else {
                    holder.loadAvatar(
                        users[0],
                        holder.itemView.action_header_assignee_1
                    )
                    holder.loadAvatar(
                        users[1],
                        holder.itemView.action_header_assignee_2
                    )
                    holder.loadAvatar(
                        users[2],
                        holder.itemView.action_header_assignee_3
                    )

                    holder.itemView.action_header_assignee_2.visibility =
                        View.VISIBLE
                    holder.itemView.action_header_assignee_3.visibility =
                        View.VISIBLE

                }
                // The first assignee is shown as the localized you_label string when
                // Utils.isSameId returns true for AppState and that user's id. Otherwise the
                // user's name is shown.
                val firstName =
                    if (Utils.isSameId(AppState, holder.action.users!![0].id)) {
                        holder.itemView.context.getString(R.string.you_label)
                    } else {
                        holder.action.users!![0].name
                    }

                // With several assignees, the first name and the number of others are formatted
                // into files_extra_selected_detail, and every ellipsis character is removed. For
                // four users, that number is 3. A single user shows just the name.
                val finalText =
                    if (holder.action.users!!.size > 1) {
                        holder.itemView.context.getString(
                            R.string.files_extra_selected_detail,
                            firstName,
                            holder.action.users!!.size - 1
                        ).replace("…", "")
                    } else {
                        firstName
                    }

                val namesText = SpannableString(finalText)
                val boldSpan = StyleSpan(Typeface.BOLD)
                // Bolds the first firstName.length characters. This covers the name only when the
                // format string places it at the start.
                namesText.setSpan(
                    boldSpan,
                    0,
                    firstName!!.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                holder.itemView.action_header_assignees_names.text = namesText
            }
            action.id?.toLong()?.let {
            }
        } else if (holder is PlaceholderViewHolder) {
            // Placeholder rows start fully transparent and fade in over 300 ms on every bind.
            holder.itemView.alpha = 0f
            holder.itemView.animate().alpha(1f).duration = 300
        }

    }

    /**
     * Only 102 and 110 produce placeholders. Any other value in viewTypes, including an unexpected
     * one, inflates an action row, and onBindViewHolder will then read actions at that position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 102: loader, 110: empty list, anything else: an action
        return when (viewType) {
            102 ->
                PlaceholderViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_loader, parent, false)
                )
            110 -> PlaceholderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.no_actions_view_holder, parent, false)
            )
            else -> ActionViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.action_view_holder, parent, false),
                listener
            )
        }
    }
}
