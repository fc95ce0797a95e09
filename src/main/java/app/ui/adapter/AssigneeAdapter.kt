/*
 * Lists users as tappable rows with a name, an avatar and an online dot, and every row is an
 * AssigneeViewHolder. Rows are read from filteredUsers, not from users, so the list shows whatever
 * filteredUsers holds when the rows are bound.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.adapter.AuthHeaderProvider
import app.adapter.AssigneeViewHolder
import app.adapter.AssigneeClickListener
import app.callback.AssigneeListener
import app.chat.ui.InitialsAvatar

import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl

class AssigneeAdapter(
    val users: ArrayList<User>,
    private val listener: AssigneeListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts as a copy of users made at construction, so changes to users alone leave the rows
     * unchanged.
     */
    val filteredUsers = ArrayList<User>()

    init {
        filteredUsers.addAll(users)
    }

    override fun getItemCount(): Int = filteredUsers.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Throws if the holder is another type; onCreateViewHolder only ever creates
        // AssigneeViewHolder.
        holder as AssigneeViewHolder
        val user = filteredUsers[position]
        // A new click listener is set on each bind, so a recycled row carries the user now at its
        // position.
        holder.itemView.setOnClickListener(AssigneeClickListener(holder, user))
        holder.itemView.findViewById<TextView>(R.id.assignee_name).text = user.name

        val avatarUrl = ASNetwork.baseUrl + "user.image.get?user_id=${user.id}&image_class=medium"
        val glideUrl = GlideUrl(
            avatarUrl,
            AuthHeaderProvider)
        val context = holder.itemView.context
        // The initials drawable is built from the name, or from the fixed text AS when the name is
        // null, and shows while the photo loads.
        val drawable = InitialsAvatar.createInitialsDrawable(
            user.name ?: "AS", 30, 14,
            R.color.card_top_background_grey,
            R.color.default_icon_color, context
        )
        val glideRequest = Glide.with(holder.itemView).asBitmap()
        glideRequest.load(glideUrl)
            .placeholder(drawable)
            .dontAnimate()
            .into(holder.itemView.findViewById<ImageView>(R.id.assignee_profile_picture))
        // A null status counts as offline, since only true shows the dot.
        if (user.onlineStatus == true) {
            holder.itemView.findViewById<ImageView>(R.id.assignee_user_online).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.assignee_user_online).visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.assignee_view_holder, parent, false)
        return AssigneeViewHolder(view, listener)
    }

}
