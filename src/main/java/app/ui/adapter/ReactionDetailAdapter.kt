/*
 * Turns a list of reactions into a flat list of rows, one per reacting user, and shows each row's
 * name, reaction value and round avatar in a RecyclerView. The constructor builds the emoticons
 * list once from the reactions it is given. onCreateViewHolder inflates the same layout for every
 * row, and onBindViewHolder fills it by position, giving the final row its own background.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ReactionDetailViewHolder
import app.adapter.AuthorizedHeaders
import app.model.tag.Reaction
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Emoticon

class ReactionDetailAdapter(reactions: List<Reaction>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val emoticons = ArrayList<Emoticon>()

    init {
        // one row per user who reacted
        for (reaction in reactions) {
            for (user in reaction.users) {
                // Rows keep reaction order, then user order within each reaction. Reaction A with
                // users u1 and u2, then B with u3, gives the rows u1-A, u2-A, u3-B.
                emoticons.add(Emoticon(user.name, reaction.value, user.id))
            }
        }
    }

    override fun getItemCount() = emoticons.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates ReactionDetailViewHolder.
        val emojiHolder: ReactionDetailViewHolder = holder as ReactionDetailViewHolder
        val emoticon = emoticons[position]
        // With three rows, only position 2 counts as last and gets the container background.
        val isLast = position == emoticons.size - 1

        if (isLast) {
            emojiHolder.itemView.background =
                emojiHolder.itemView.resources.getDrawable(
                    R.drawable.message_container_background,
                    emojiHolder.itemView.context.theme
                )
        }

        emojiHolder.itemView.findViewById<TextView>(R.id.reaction_detail_name).text = emoticon.name
        emojiHolder.itemView.findViewById<TextView>(R.id.reaction_detail_emoji).text = emoticon.ev

        // The request sends the AuthorizedHeaders headers, with the reacting user's id as
        // user_id and the medium image class.
        val avatarUrl = GlideUrl(ASNetwork.baseUrl + "user.image.get?user_id=" +
                "${emoticon.uid}&image_class=medium",
                AuthorizedHeaders)
        // Glide shows the profile placeholder until the image arrives and crops the result to a
        // circle.
        Glide.with(emojiHolder.itemView)
            .load(avatarUrl)
            .placeholder(R.drawable.ic_profile)
            .circleCrop()
            .into(emojiHolder.itemView.findViewById<ImageView>(R.id.reaction_detail_profile_picture))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ReactionDetailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.reaction_detail_viewholder, parent, false))
}
