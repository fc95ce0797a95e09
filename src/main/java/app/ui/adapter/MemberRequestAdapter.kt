/*
 * Lists users with a name, an avatar, last-seen or online text, and accept and delete buttons,
 * each button carrying the row's user and the current channelId. View types come from entries.
 * Types 102 and 110 give placeholder rows that bind nothing, and any other type gives a
 * MemberRequestViewHolder that reads users at the same position.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.adapter.AuthHeaderProvider
import app.adapter.PlaceholderViewHolder
import app.adapter.MemberRequestViewHolder
import app.callback.JoinRequestListener
import app.chat.ui.RelativeTimeFormat
import unnamed.UserActionListener

import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.button.MaterialButton

/**
 * entries gives each row's view type and users is read at the same position, so they must stay
 * aligned. channelId is handed to every accept and delete listener as it stands at bind time.
 */
class MemberRequestAdapter(
    val entries: ArrayList<Int>,
    val users: ArrayList<User>,
    var channelId: Long,
    private val listener: JoinRequestListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Placeholder rows are counted too, and users is read at the row's own index, so users needs
     * an entry at every index that shows a request.
     */
    override fun getItemCount() = entries.size

    override fun getItemViewType(position: Int) = entries[position]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MemberRequestViewHolder -> {
                val user = users[position]
                val itemView = holder.itemView
                itemView.findViewById<TextView>(R.id.member_request_name).text = user.name
                // lastActiveTs must be non-null even for online users, because this text is built
                // before the online check replaces it.
                itemView.findViewById<TextView>(R.id.member_request_last_seen).text =
                    itemView.context.getString(
                        R.string.user_last_seen,
                        RelativeTimeFormat.describeLastUpdated(holder.itemView.context, user.lastActiveTs!!)
                    )

                val avatarUrl =
                    ASNetwork.baseUrl + "user.image.get?user_id=${user.id}&image_class=medium"
                val glideUrl = GlideUrl(
                    avatarUrl,
                    AuthHeaderProvider)
                // into() on a recycled ImageView replaces the load it was running, so an old
                // avatar doesn't land on a new row.
                val glideRequest = Glide.with(holder.itemView).asBitmap()
                glideRequest
                    .load(glideUrl)
                    .placeholder(R.drawable.ic_profile)
                    .dontAnimate()
                    .into(itemView.findViewById<ImageView>(R.id.member_request_profile_picture))

                // Online users get the dot and the online-now text in place of last seen. A null
                // status counts as offline and keeps the last-seen text.
                if (user.onlineStatus == true) {
                    itemView.findViewById<ImageView>(R.id.member_request_user_online).visibility =
                        View.VISIBLE
                    itemView.findViewById<TextView>(R.id.member_request_last_seen).text =
                        holder.itemView.context.getString(R.string.user_online_now)
                } else {
                    itemView.findViewById<ImageView>(R.id.member_request_user_online).visibility =
                        View.GONE
                }
                // The last row, measured by entries.size, hides its separator.
                if (position == entries.size - 1) {
                    itemView.findViewById<View>(R.id.member_request_separator).visibility = View.GONE
                } else {
                    itemView.findViewById<View>(R.id.member_request_separator).visibility = View.VISIBLE
                }
                // Action 0 is accept and 1 is delete; both get the same channelId and user.
                itemView.findViewById<MaterialButton>(R.id.member_request_accept_button)
                    .setOnClickListener(
                        UserActionListener(0, channelId, holder, user)
                    )
                // Setting both listeners on every bind replaces the ones a recycled row held, so
                // the buttons act on the user now shown.
                itemView.findViewById<MaterialButton>(R.id.member_request_delete_button)
                    .setOnClickListener(
                        UserActionListener(1, channelId, holder, user)
                    )
            }
            else -> {}
        }
   }

    /**
     * 102 inflates list_loader and 110 inflates empty_member_list_view_holder, both as
     * PlaceholderViewHolder. Any other type inflates a MemberRequestViewHolder with the listener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            102 -> {
                PlaceholderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_loader, parent, false))
            }
            110 -> {
                PlaceholderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.empty_member_list_view_holder, parent, false))
            }
            else -> {
                MemberRequestViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.member_request_view_holder, parent, false), listener)
            }
        }
    }

}
