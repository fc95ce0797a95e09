/*
 * Shows channels as suggestion rows, each with the channel name and a round logo loaded through
 * Glide. Item count and binding read only filteredChannels, so the list shows whatever has been
 * put there and nothing while it is empty. onCreateViewHolder builds every row as a
 * ChannelIdHolder carrying onChannelSelected, and onBindViewHolder casts back to that type, so the
 * two must keep making and expecting the same holder.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AuthHeaders
import app.adapter.ChannelIdClickListener
import app.adapter.ChannelIdHolder
import app.chat.ui.InitialsAvatar
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl

class ChannelSuggestionAdapter(val channels: List<Channel>,
                               fragment: DialogFragment,
                               val onChannelSelected: (Long) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty; rows appear only once entries are added to it.
     */
    val filteredChannels: ArrayList<Channel> = arrayListOf()

    override fun getItemCount(): Int = filteredChannels.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ChannelIdHolder
        val channel = filteredChannels[position]
        holder.rowView.setOnClickListener(ChannelIdClickListener(holder, channel))
        holder.rowView.findViewById<TextView>(R.id.user_suggestion_name).text = channel.name

        // The logo URL is per channel id; AuthHeaders are attached to every request through
        // GlideUrl.
        val url = ASNetwork.baseUrl + "channel.image.get?channel_id=" + channel.id +
                "&channel_asset_type=logo"

        // For channel id 42 the request goes to baseUrl followed by
        // channel.image.get?channel_id=42&channel_asset_type=logo.
        val glideUrl = GlideUrl(url, AuthHeaders)
        // Loading into the same ImageView again replaces an earlier Glide request, so a reused row
        // does not end up with another channel's logo.
        val request = Glide.with(holder.itemView)
        // While loading, an initials drawable from the channel name is shown, or from a fixed
        // fallback text when the name is null; circleCrop then trims the logo to a circle.
        request.load(glideUrl)
                .placeholder(InitialsAvatar.createInitialsDrawable(channel.name ?: "AS",
                        30, 14,
                        R.color.card_top_background_grey,
                        R.color.default_icon_color,
                        holder.itemView.context))
                .circleCrop()
                .into(holder.itemView.findViewById<ImageView>(R.id.user_suggestion_profile_picture))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_suggestion_view_holder, parent, false)
        return ChannelIdHolder(view, onChannelSelected)
    }

}
