/*
 * Row holder that keeps a public ChannelSelectListener next to its view.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.ChannelSelectListener

class ShareChannelViewHolder(view: View, val callback: ChannelSelectListener) : RecyclerView.ViewHolder(view)
