/*
 * On click, opens the attachment's content url through the holder's onLinkOpened, or "about:blank"
 * when the url is null.
 */
package app.adapter

import android.view.View
import com.valnenor.android.network.model.Attachment

class AttachmentClickListener(val holder: MessageViewHolder, val attachment: Attachment): View.OnClickListener {
    override fun onClick(v: View?) {
        holder.callback.onLinkOpened(attachment.content.url ?: "about:blank")
    }
}
