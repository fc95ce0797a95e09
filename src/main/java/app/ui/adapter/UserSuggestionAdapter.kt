/*
 * Shows a filterable list of user suggestions, each row with an avatar and a name. users holds
 * every candidate and filteredUsers holds what is shown. filteredUsers starts empty, so nothing
 * appears until filter has run, and the row count always follows the last filter call. Each row's
 * tap goes through a UserSuggestionClickListener built for that user, and the listener is handed
 * to every view holder.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AuthHeaderProvider
import app.adapter.UserSuggestionViewHolder
import app.adapter.UserSuggestionClickListener
import app.callback.SuggestionListener
import app.chat.ui.InitialsAvatar
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import java.util.Locale

class UserSuggestionAdapter(
    val users: ArrayList<User>,
    private val listener: SuggestionListener
): androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    val filteredUsers = ArrayList<User>()

    fun filter(text: String) {
        var filter = text.lowercase(Locale.getDefault())
        // The query is lowercased for matching against lowercased names, and a leading "@" is
        // dropped.
        if (filter.startsWith("@")) {
            filter = filter.substring(1).lowercase(Locale.getDefault())
        }
        filteredUsers.clear()
        if(filter.isBlank()) {
            filteredUsers.addAll(users)
        } else {
            for(user in users) {
                // Once the query is not blank, a user with a null name makes this line throw.
                if (user.name!!.lowercase(Locale.getDefault()).contains(filter)) {
                    filteredUsers.add(user)
                }
            }
        }
        // The whole list is redrawn, because the filtered set can change at any position.
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        return filteredUsers.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as UserSuggestionViewHolder
        val user = filteredUsers[position]
        holder.rowView.setOnClickListener(UserSuggestionClickListener(holder, user))
        holder.rowView.findViewById<TextView>(R.id.user_suggestion_name).text = user.name
        // -9001 is the id of the "all" pseudo-user
        if (user.id == -9001L) {
            Glide.with(holder.itemView)
                .load(R.drawable.ic_users)
                .into(holder.itemView.findViewById<ImageView>(R.id.user_suggestion_profile_picture))
        } else if (user.hasAvatar == true) {
            // The picture URL is the network base URL plus a query that names the user's id and
            // the medium image class.
            val url = ASNetwork.baseUrl + "user.image.get?user_id=${user.id}&image_class=medium"
            // The image request carries headers from AuthHeaderProvider.
            val glideUrl = GlideUrl(
                url,
                AuthHeaderProvider
            )
            Glide.with(holder.itemView)
                .load(glideUrl)
                .circleCrop()
                .placeholder(
                    InitialsAvatar.createInitialsDrawable(
                        user.name ?: "AS",
                        30,
                        14,
                        R.color.card_top_background_grey,
                        R.color.default_icon_color,
                        holder.itemView.context
                    )
                )
                .into(holder.itemView.findViewById<ImageView>(R.id.user_suggestion_profile_picture))
        } else {
            Glide.with(holder.itemView)
                .load(
                    InitialsAvatar.createInitialsDrawable(
                        user.name ?: "AS",
                        30,
                        14,
                        R.color.card_top_background_grey,
                        R.color.default_icon_color,
                        holder.itemView.context
                    )
                )
                .into(holder.itemView.findViewById<ImageView>(R.id.user_suggestion_profile_picture))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(
            R.layout.user_suggestion_view_holder,
            parent,
            false
        )
        return UserSuggestionViewHolder(rowView, listener)
    }

}
