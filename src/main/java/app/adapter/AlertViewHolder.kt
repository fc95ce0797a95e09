package app.adapter

import androidx.recyclerview.widget.RecyclerView
import app.callback.ReadReceiptListener

// Small helper view holders that store their callback.
class AlertViewHolder(view: android.view.View, val callback: ReadReceiptListener) : RecyclerView.ViewHolder(view)
