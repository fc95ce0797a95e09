/*
 * Row holder for subtasks that keeps an ActionsCallback. It loads a user's avatar into a given
 * ImageView through Glide.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.callback.ActionsCallback
import app.chat.ui.InitialsAvatar
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl

class SubtaskViewHolder(view: View, val callback: ActionsCallback) : RecyclerView.ViewHolder(view) {
    fun bindAvatar(
        user: User,
        view: ImageView
    ) {
        // The request url joins ASNetwork.baseUrl, the image endpoint and the user id, and asks
        // for the medium image class.
        val url =
            ASNetwork.baseUrl +
            "user.image.get?user_id=" + user.id + "&image_class=medium"
        // Glide sends the request with BearerHeaders and shows an initials drawable until the
        // image loads. The drawable is built from the user's name, or "AS" when the name is null.
        // dontAnimate turns off the transition when the image appears.
        Glide.with(itemView)
            .load(GlideUrl(url, BearerHeaders))
            .dontAnimate()
            .placeholder(
                InitialsAvatar.createInitialsDrawable(
                    user.name ?: "AS",
                    20,
                    10,
                    R.color.colorPrimary,
                    R.color.white,
                    itemView.context
                )
            ).into(view)
    }
}
