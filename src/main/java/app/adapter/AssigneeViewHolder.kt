package app.adapter

import androidx.recyclerview.widget.RecyclerView
import app.callback.UserListener

/**
 * Keeps the UserListener so row click listeners can reach it through holder.callback.
 */
class AssigneeViewHolder(view: android.view.View, val callback: UserListener) : RecyclerView.ViewHolder(view)
