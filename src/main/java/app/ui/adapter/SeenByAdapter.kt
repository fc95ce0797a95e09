/*
 * Lists the users who have read something, one row per ReadUser in the given order, each with a
 * name and a round avatar. onCreateViewHolder inflates the same layout for every row, and
 * onBindViewHolder fills it from readUsers by position, giving the last row the container
 * background.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AuthorizedHeaders
import app.adapter.SeenByViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ReadUser

class SeenByAdapter(val readUsers: List<ReadUser>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = readUsers.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates SeenByViewHolder.
        val userHolder = holder as SeenByViewHolder
        val readUser = readUsers[position]
        // For a list of four readers, only position 3 is last.
        val isLast = position == readUsers.size - 1

        if (isLast) {
            userHolder.itemView.background =
                    userHolder.itemView.resources.getDrawable(R.drawable.message_container_background,
                            userHolder.itemView.context.theme)
        }

        userHolder.itemView.findViewById<TextView>(R.id.seen_by_detail_name).text = readUser.name

        // The request sends the AuthorizedHeaders headers, with the reader's id as user_id and
        // the medium image class.
        val avatarUrl = GlideUrl(ASNetwork.baseUrl + "user.image.get?user_id=" +
                "${readUser.id}&image_class=medium",
                AuthorizedHeaders
        )
        // Glide shows the profile placeholder until the avatar loads and crops it to a circle.
        Glide.with(userHolder.itemView)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_profile)
                .circleCrop()
                .into(userHolder.itemView.findViewById<ImageView>(R.id.seen_by_detail_profile_picture))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            SeenByViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.seen_by_detail_viewholder, parent, false))
}
