package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.UserMessageListener

/**
 * Keeps the UserMessageListener that MemberKickClickListener calls.
 */
class ChannelMemberViewHolder(view: View, val callback: UserMessageListener) : RecyclerView.ViewHolder(view) {

}
