package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.PairListener

/**
 * Keeps its PairListener public so row code can reach it.
 */
class MemberRequestViewHolder(view: View, @JvmField val callback: PairListener) : RecyclerView.ViewHolder(view)
