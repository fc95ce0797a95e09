package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.MemberListener

/**
 * Keeps the MemberListener that MemberKickClickListener calls.
 */
class ChannelMemberViewHolder(view: View, val callback: MemberListener) : RecyclerView.ViewHolder(view) {

}
