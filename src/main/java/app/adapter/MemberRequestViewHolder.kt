package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.JoinRequestListener

/**
 * Keeps its JoinRequestListener public so row code can reach it.
 */
class MemberRequestViewHolder(view: View, @JvmField val callback: JoinRequestListener) : RecyclerView.ViewHolder(view)
