package app.adapter

import androidx.recyclerview.widget.RecyclerView
import app.callback.AlertListener

// Small helper view holders that store their callback.
class AlertViewHolder(view: android.view.View, val callback: AlertListener) : RecyclerView.ViewHolder(view)
