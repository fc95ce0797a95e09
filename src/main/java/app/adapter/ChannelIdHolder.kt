package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Same shape as ActionIdHolder. ChannelIdClickListener sends -1 through this callback.
 */
class ChannelIdHolder(val rowView: View, val callback: (Long) -> Unit) : RecyclerView.ViewHolder(rowView)
