package app.adapter

import androidx.recyclerview.widget.RecyclerView
import app.callback.AssigneeListener

/**
 * Keeps the AssigneeListener so row click listeners can reach it through holder.callback.
 */
class AssigneeViewHolder(view: android.view.View, val callback: AssigneeListener) : RecyclerView.ViewHolder(view)
