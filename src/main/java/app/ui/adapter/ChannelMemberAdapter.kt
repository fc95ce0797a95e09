/*
 * Lists channel members with name, avatar, online or last-seen state and a role label, plus a
 * loading row. The entries list supplies each row's view type: 102 gives the loader and any other
 * value gives a member row. The users list is read at the same position, so the two lists must
 * line up for member rows. currentUserRole decides whether the viewer may kick members or open the
 * role popup. Both handlers receive the holder, channel id and user.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.adapter.AuthHeaders
import app.adapter.PlaceholderViewHolder
import app.adapter.RolePopupListener
import app.adapter.MemberKickClickListener
import app.adapter.ChannelMemberViewHolder
import app.callback.MemberListener
import app.chat.ui.RelativeTimeFormat
import app.shared.AppState

import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl

import kotlinx.android.synthetic.main.channel_member_view_holder.view.*

import java.util.ArrayList

class ChannelMemberAdapter(
        val entries : ArrayList<Int>, //GROUP TYPES AND ENTRY
        val users: ArrayList<User>,
        var currentUserRole: Int,
        var channelId : Long,
        val memberListener: MemberListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 102 is the loading indicator
        return if (viewType != 102) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.channel_member_view_holder, parent, false)
            ChannelMemberViewHolder(view, memberListener)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_loader, parent, false)
            PlaceholderViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ChannelMemberViewHolder) {
            val user = users[position]
            // channelId and currentUserRole are vars copied at bind time, so a change to them
            // shows only after the rows are rebound.
            val channelId = channelId
            // itemCount counts every entry, including a loader row, so a member counts as last
            // only when nothing at all follows it in entries.
            val lastPosition = (position == itemCount - 1)
            val currentUserRole = currentUserRole
            val userId = user.id

            holder.itemView.channel_member_name.text = user.name
            // lastActiveTs!! throws for a member without a timestamp, even when the online branch
            // below then replaces this text.
            holder.itemView.channel_member_last_seen.text = holder.itemView.context.getString(R.string.user_last_seen,
                    RelativeTimeFormat.describeLastUpdated(holder.itemView.context, user.lastActiveTs!!))

            Glide.with(holder.itemView)
                    .load(GlideUrl(ASNetwork.baseUrl + "user.image.get?user_id=${user.id}&image_class=medium", AuthHeaders))
                    .placeholder(R.drawable.ic_profile)
                    .circleCrop()
                    .into(holder.itemView.channel_member_profile_picture)

            // Online status wins: its text overwrites the last-seen line set above, and any value
            // other than true hides the online dot.
            if (user.onlineStatus == true) {

                with(holder.itemView){
                    channel_member_user_online.visibility = View.VISIBLE
                    channel_member_last_seen.text = context.getString(R.string.user_online_now)
                }
            } else {
                holder.itemView.channel_member_user_online.visibility = View.GONE
            }
            if (lastPosition) {
                holder.itemView.channel_member_separator.visibility = View.GONE
            } else {
                holder.itemView.channel_member_separator.visibility = View.VISIBLE
            }

            when {
                // Owner of the channel (i.e role 200)
                currentUserRole == 200 && AppState.user.id == userId -> {
                    holder.itemView.channel_role.text = holder.itemView.context.getString(R.string.user_role_owner)
                }
                user.role == 100 -> {
                    holder.itemView.channel_role.text = holder.itemView.context.getString(R.string.user_role_admin)
                }
                user.role == 50 -> {
                    holder.itemView.channel_role.text = holder.itemView.context.getString(R.string.user_role_manager)
                }
                user.role == 20 -> {
                    holder.itemView.channel_role.text = holder.itemView.context.getString(R.string.user_role_collaborator)
                }
                user.role == 30 -> {
                    holder.itemView.channel_role.text = holder.itemView.context.getString(R.string.user_role_full_collaborator)
                }
                user.role == 10 -> {
                    holder.itemView.channel_role.text = holder.itemView.context.getString(R.string.user_role_view)
                }
                else -> {
                    holder.itemView.channel_role.text = ""
                }
            }

            // Only 50 or higher role can edit the role
            // and remove members, except for the logged in user himself
            holder.itemView.channel_role.setOnClickListener(null)
            // Example: a viewer with role 30 gets no kick button and no popup on any row. A viewer
            // with role 50 gets both on every row except their own.
            if (currentUserRole >= 50) {

                if (AppState.user.id != userId) {
                    holder.itemView.channel_kick.visibility = View.VISIBLE
                    holder.itemView.channel_kick.setOnClickListener(MemberKickClickListener(holder, channelId, user))

                    // The arrow is appended after the when block, so it follows whichever label
                    // was chosen, including an empty one.
                    holder.itemView.channel_role.text = "${holder.itemView.channel_role.text}  ▼"
                    holder.itemView.channel_role.setOnClickListener(RolePopupListener(holder, user, channelId, lastPosition))
                } else {
                    holder.itemView.channel_kick.visibility = View.GONE
                }
            } else {
                holder.itemView.channel_kick.visibility = View.GONE
            }
        }
    }
}
