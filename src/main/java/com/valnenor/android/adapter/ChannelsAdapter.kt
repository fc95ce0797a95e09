package com.valnenor.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ChannelViewHolder
import app.adapter.ChannelLongClickListener
import app.adapter.PlaceholderViewHolder
import app.adapter.SimpleViewHolder
import app.adapter.AuthHeaders
import app.callback.ChannelListener
import app.chat.ui.InitialsAvatar
import app.chat.ui.RelativeTimeFormat
import app.shared.AppState
import c.c.a.a.Utils
import com.bumptech.glide.load.model.GlideUrl
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.BotMessage
import com.valnenor.android.network.model.Channel
import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import unnamed.ChannelActionListener
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class ChannelsAdapter(val entries: ArrayList<Int>,
                      val channels: ArrayList<Channel>,
                      val listener: ChannelListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val filteredChannels = ArrayList<Channel>()
    var searchQuery = ""


    /**
     * Rebuilds filteredChannels from channels in three steps: filter by AppState.filterMode, sort
     * by AppState.sortMode, then drop names that miss the query. A filterMode other than 1, 2 or 3
     * leaves the list empty.
     */
    fun filterAndSort() {
        filteredChannels.clear()
        when (AppState.filterMode) {
            1 -> {
                filteredChannels.addAll(channels)
            }
            2 -> {
                filteredChannels.addAll(channels.filter {
                    it.status == 1
                })
            }
            3 -> {
                filteredChannels.addAll(channels.filter {
                    it.status == 2
                })
            }
        }
        // sortMode maps to comparator types: 1 to 3, 2 to 1, 3 to 2 and 4 to 0. Any other value
        // keeps the order from channels.
        when (AppState.sortMode) {
            1 -> {
                if (filteredChannels.size > 1)
                    Collections.sort(filteredChannels, ChannelsAdapter.SortComparator<Channel>(3))
            }
            2 -> {
                if (filteredChannels.size > 1)
                    Collections.sort(filteredChannels, ChannelsAdapter.SortComparator<Channel>(1))
            }
            3 -> {
                if (filteredChannels.size > 1)
                    Collections.sort(filteredChannels, ChannelsAdapter.SortComparator<Channel>(2))
            }
            4 -> {
                if (filteredChannels.size > 1)
                    Collections.sort(filteredChannels, ChannelsAdapter.SortComparator<Channel>(0))
            }
        }
        // Collections.sort is stable, so this last pass groups channels by isFavorite while
        // keeping the order from the mode sort inside each group.
        if (filteredChannels.size > 1)
            Collections.sort(filteredChannels, ChannelsAdapter.SortComparator<Channel>(4))
        // Runs after sorting, and removeAll keeps the order of what remains.
        if(!searchQuery.isNullOrBlank()) {
            // channels without a name are kept
            filteredChannels.removeAll { it.name?.toLowerCase()?.contains(searchQuery.toLowerCase()) == false }
        }
    }

    /**
     * Row count and view types come from entries, but channel rows read filteredChannels at the
     * same position.
     */
    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ChannelViewHolder) {
            val channel = filteredChannels[position]
            // Uses the last member whose id is not the current user. With no such member the title
            // is null.
            val channelName = if(channel.oneOnOne == true) {
                channel.members?.findLast { false == Utils.isSameId(AppState, it.id) }?.name
            } else {
                channel.name ?: ""
            }
            holder.itemView.findViewById<TextView>(R.id.channel_title).text = channelName
            // Every view below is set in both branches because holders are recycled. A skipped
            // branch would keep the previous channel's state.
            if(channel.isFavorite == true)
                holder.itemView.findViewById<ImageView>(R.id.channel_pin).visibility = View.VISIBLE
            else
                holder.itemView.findViewById<ImageView>(R.id.channel_pin).visibility = View.GONE
            val lastMessage = channel.latestMessage
            var lastMessageStr = lastMessage?.let {
                // Type 5 content is parsed as BotMessage JSON and shown without an author prefix.
                // Moshi throws if the content is not valid JSON.
                if(it.type != 5) {
                    var msg: String = lastMessage.content as? String ?: ""
                    // Blank text with attachments becomes a plural count, for example "3"
                    // attachments when there are three.
                    if(msg.isNullOrBlank() && lastMessage.attachments?.isNotEmpty() == true) {
                        msg = holder.itemView.context.resources.getQuantityString(
                                R.plurals.notification_sent_attachment, lastMessage.attachments?.size ?: 1,
                                lastMessage.attachments?.size ?: 1)
                    }
                    holder.itemView.context.getString(R.string.share_channel_last_message,
                            it.author, holder.formatMentions(msg))
                } else {
                    val moshi: Moshi = Moshi.Builder().build()
                    val jsonAdapter: JsonAdapter<BotMessage> = moshi.adapter(BotMessage::class.java)
                    val botMessage =  jsonAdapter.fromJsonValue(it.content)
                    holder.formatMentions(botMessage?.message ?: "")
                }
            }
            if(lastMessageStr == null) {
                holder.itemView.findViewById<TextView>(R.id.channel_details).visibility = View.GONE
            } else {
                holder.itemView.findViewById<TextView>(R.id.channel_details).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.channel_details).text = lastMessageStr
            }

            holder.itemView.findViewById<TextView>(R.id.channel_last_updated).text = RelativeTimeFormat.describeLastUpdated(holder.itemView.context, channel.lastActiveOnTs)
            if(channel.unreadCount > 0L) {
                holder.itemView.findViewById<TextView>(R.id.channel_unread_badge).visibility = View.VISIBLE
                // Counts above 99 are capped, so 150 shows "99+".
                holder.itemView.findViewById<TextView>(R.id.channel_unread_badge).text = if (channel.unreadCount > 99L) "99+" else "${channel.unreadCount}"
                if (channel.isMuted == true)
                    holder.itemView.findViewById<TextView>(R.id.channel_unread_badge).background = holder.itemView.context.getDrawable(R.drawable.badge_grey_background)
                else
                    holder.itemView.findViewById<TextView>(R.id.channel_unread_badge).background = holder.itemView.context.getDrawable(R.drawable.badge_blue_background)
            } else {
                holder.itemView.findViewById<TextView>(R.id.channel_unread_badge).visibility = View.GONE
            }
            if(channel.status == 2)
                holder.itemView.findViewById<ImageView>(R.id.channel_closed_icon).visibility = View.VISIBLE
            else
                holder.itemView.findViewById<ImageView>(R.id.channel_closed_icon).visibility = View.GONE
            if(!channel.publicUrl.isNullOrBlank()) {
                holder.itemView.findViewById<ImageView>(R.id.channel_public_icon).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.channel_public_icon).setOnClickListener(ChannelActionListener(0, holder, channel))
            } else {
                holder.itemView.findViewById<ImageView>(R.id.channel_public_icon).visibility = View.GONE
            }
            if(channel.isMuted == true)
                holder.itemView.findViewById<ImageView>(R.id.channel_mute_icon).visibility = View.VISIBLE
            else
                holder.itemView.findViewById<ImageView>(R.id.channel_mute_icon).visibility = View.GONE
            // One-on-one rows show the other member's picture, and other channels show the channel
            // logo.
            val imageUrl = if(channel.oneOnOne == true) {
                val peer = channel.members?.findLast { false == Utils.isSameId(AppState, it.id) }
                "user.image.get?user_id=" + peer?.id + "&image_class=medium"
            } else {
                "channel.image.get?channel_id=" + channel.id + "&channel_asset_type=logo"
            }
            val url = GlideUrl(ASNetwork.baseUrl + imageUrl, AuthHeaders)
            val request = Utils.getGlideDrawableRequest(holder.itemView, "holder.itemView")
            request.load(url)
            // Initials from the channel name, or "AS" when the name is null, are used as the
            // placeholder image.
            request.placeholder(InitialsAvatar.createInitialsDrawable(
                            channel.name ?: "AS", 45, 18, R.color.card_top_background_grey,
                            R.color.default_icon_color, holder.itemView.context))
                    .circleCrop()
                    .into(holder.itemView.findViewById<ImageView>(R.id.channel_image))
            // Listeners are set again on every bind so they capture the channel now bound to this
            // holder.
            holder.itemView.setOnClickListener(ChannelActionListener(1, holder, channel))
            holder.itemView.findViewById<ImageView>(R.id.channel_actions).setOnClickListener(ChannelActionListener(2, holder, channel))
            holder.itemView.setOnLongClickListener(ChannelLongClickListener(holder, channel))
        } else if(holder is SimpleViewHolder) {
            val shimmerLayout = holder.itemView.findViewById<ShimmerFrameLayout>(R.id.channel_loader_layout)
            shimmerLayout.startShimmer()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Only 102, 110 and 114 get special rows. Every other view type is bound as a channel row.
        return when(viewType) {
            102 -> {
                val view = inflater.inflate(R.layout.channel_list_loader, parent, false)
                SimpleViewHolder(view)
            }
            110 -> {
                val view = inflater.inflate(R.layout.empty_channel_list_view_holder, parent, false)
                PlaceholderViewHolder(view)
            }
            114 -> {
                val view = inflater.inflate(R.layout.first_use_view_holder, parent, false)
                PlaceholderViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.channel_view_holder, parent, false)
                ChannelViewHolder(view, listener)
            }
        }
    }

    /**
     * Types 2, 3 and 4 pass o2 before o1, so they order in reverse of the same comparison on o1
     * first. Only types 0 to 4 are accepted.
     */
    class SortComparator<T>(val type: Int): Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return when(type) {
                0 -> return compareValues((o1 as Channel).lastActiveOnTs, (o2 as Channel).lastActiveOnTs)
                1 -> return compareValues((o1 as Channel).createdOnTs, (o2 as Channel).createdOnTs)
                2 -> return compareValues((o2 as Channel).lastActiveOnTs, (o1 as Channel).lastActiveOnTs)
                3 -> return compareValues((o2 as Channel).createdOnTs, (o1 as Channel).createdOnTs)
                4 -> return compareValues((o2 as Channel).isFavorite, (o1 as Channel).isFavorite)
                else -> {
                    throw NullPointerException()
                }
            }
        }

    }

}
