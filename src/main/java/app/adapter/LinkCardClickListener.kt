/*
 * Opens a link card's URL through the message holder's callback, with a blank page as the fallback
 * when the URL is null.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Attachment

class LinkCardClickListener(
    private val holder: MessageViewHolder,
    private val attachment: Attachment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.callback.onLinkOpened(attachment.content.url ?: "about:blank")
    }
}
