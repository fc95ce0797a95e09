/*
 * Holds one action row in a RecyclerView and loads user avatars through Glide with the session's
 * bearer token. loadAvatar builds the image URL from ASNetwork.baseUrl and the user id, sends it
 * with AuthHeaders, and shows an initials drawable while the image loads. The action field must be
 * assigned before it is read.
 */
package com.valnenor.android.viewholder

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SubtaskDragCallback
import app.callback.ActionsCallback
import app.chat.ui.InitialsAvatar
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers

class ActionViewHolder(view: View, val callback: ActionsCallback) : RecyclerView.ViewHolder(view) {

    lateinit var action: Action

    /**
     * Allows only up and down drags and no swipe; the helper is built only when value is first
     * read.
     */
    val itemTouchHelper = lazy {
        ItemTouchHelper(SubtaskDragCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0))
    }

    /**
     * The token is read from AppState.user on every getHeaders call rather than captured once.
     */
    object AuthHeaders : Headers {
        override fun getHeaders(): Map<String, String> {
            val authToken = buildString {
                append("Bearer ")
                append(AppState.user.token)
            }
            return mapOf("Authorization" to authToken, "User-Agent" to "Android")
        }
    }


    fun loadAvatar(user: User, imageView: ImageView) {
        val endpoint = "user.image.get?user_id=${user.id}&image_class=medium"
        val url = GlideUrl(ASNetwork.baseUrl + endpoint, AuthHeaders)
        Glide.with(itemView)
                .load(url)
                .placeholder(InitialsAvatar.createInitialsDrawable(user.name
                        ?: "AS", 20, 10,
                        R.color.colorPrimary, R.color.white, itemView.context))
                .circleCrop()
                .into(imageView)
    }
}
