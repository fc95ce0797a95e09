/*
 * Keeps a channel row's ChannelListener and turns mention and action links in message text into
 * plain "@name" and "#name" labels.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.ChannelListener
import app.chat.ui.MarkdownParser

class ChannelViewHolder(view: View, val callback: ChannelListener) : RecyclerView.ViewHolder(view) {

    /**
     * Turns mention and action markdown links into plain text. Matching uses exact text, so links
     * written differently stay as they are.
     */
    fun formatMentions(message: String): String {
        val mentions = MarkdownParser.parseUserMentions(message)
        val actionLinks = MarkdownParser.parseActionLinks(message)

        var processedMessage = message

        // Id -9001 is the everyone mention, and both capitalisations of its link become "@" plus
        // the parsed name.
        mentions.forEach { mention ->
            if (mention.id != -9001L){
                processedMessage = processedMessage.replace(
                    "[" + mention.name + "](user://" + mention.id + ")",
                    "@" + mention.name
                )
            } else {
                processedMessage = processedMessage.replace(
                    "[all](user://all)",
                    "@" + mention.name
                ).replace(
                    "[All](user://all)",
                    "@" + mention.name
                )
            }
        }

        actionLinks.forEach { action ->
            processedMessage = processedMessage.replace(
                "[${action.first}](action://" + action.second + ")",
                "#${action.first}"
            )
        }
        // Text with no matching links comes back unchanged.
        return processedMessage
    }
}
