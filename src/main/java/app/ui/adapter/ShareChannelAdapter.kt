/*
 * Binds a list of channels the user can share into, where each row shows a title, a preview of the
 * latest message and a send button. Row count and view types come from entries, but row data is
 * read from channels at the same position, so the two lists must line up index for index. Each
 * bind attaches a new ShareChannelClickListener for that row's holder and channel.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ShareChannelViewHolder
import app.adapter.ShareChannelClickListener
import app.callback.ChannelSelectListener
import app.chat.ui.MarkdownParser
import app.shared.AppState
import c.c.a.a.Utils
import com.valnenor.android.R
import com.valnenor.android.network.model.Channel
import com.google.android.material.button.MaterialButton

class ShareChannelAdapter(
    val entries: ArrayList<Int>,
    val channels: ArrayList<Channel>,
    val listener: ChannelSelectListener
): RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ShareChannelViewHolder
        val channel = channels[position]

        // A one-on-one channel (oneOnOne exactly true) is titled with the last member for whom
        // Utils.isSameId with AppState is false. If members is null or no member qualifies, the
        // title is null. Every other channel shows its own name.
        holder.itemView.findViewById<TextView>(R.id.share_channel_name).text = if (channel.oneOnOne != true) channel.name else channel.members?.lastOrNull { !Utils.isSameId(AppState, it.id)}?.name
        if (channel.latestMessage == null) {
            // Without a latest message the details line is hidden, and it must be made visible
            // again on rebind because rows are recycled.
            holder.itemView.findViewById<TextView>(R.id.share_channel_details).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.share_channel_details).visibility = View.VISIBLE

            // Only String content is previewed, and any other content, or null, gives an empty
            // preview.
            val parsedMessage = if (channel.latestMessage?.content is String) {
                channel.latestMessage?.content as String
            } else {
                ""
            }
            var clean = parsedMessage
            MarkdownParser.parseUserMentions(parsedMessage).forEach { user ->
                when(user.id) {
                    // -9001 is the id of the "all" pseudo-user
                    -9001L -> {
                        clean = clean.replace("[all](user://all)","@${user.name}")
                        clean = clean.replace("[All](user://all)","@${user.name}")
                    }
                    else -> {
                        clean =
                            clean.replace("[${user.name}](user://${user.id})", "@${user.name}")
                    }
                }
            }
            MarkdownParser.parseActionLinks(parsedMessage).forEach { action ->
                clean = clean.replace("[${action.first}](action://${action.second})", "#${action.first}")
            }
            // The author and the cleaned text fill the share_channel_last_message format string.
            holder.itemView.findViewById<TextView>(R.id.share_channel_details).text =  holder.itemView.context.getString(R.string.share_channel_last_message, channel.latestMessage?.author, clean)
        }

        holder.itemView.findViewById<MaterialButton>(R.id.share_channel_send_button).setOnClickListener(ShareChannelClickListener(holder, channel))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ShareChannelViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.share_channel_view_holder, parent, false),
            listener
        )
    }

}
