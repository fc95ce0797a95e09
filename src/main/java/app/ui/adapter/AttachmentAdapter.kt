/*
 * Binds each chat attachment row to its name, formatted size and an icon. A row gets an image
 * thumbnail when the attachment reports a thumb or its extension passes FileUtils.isImageFile.
 * Local files load from disk, and remote ones load from the server's file.thumb endpoint with the
 * user's token. Both go through Glide with rounded corners and a center crop. Other rows get a
 * static type icon from FileUtils.getFileIcon. Each bind installs a fresh AttachmentOpenListener,
 * with 0 for the thumbnail case and 1 otherwise, so a recycled row does not keep the previous
 * attachment's handler.
 */
package app.ui.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import app.adapter.AttachmentViewHolder
import app.adapter.UserAgentHeaders
import app.callback.ChatListener
import app.chat.ui.FileUtils
import app.shared.AppState

import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.GlideUrlCustomCache
import com.valnenor.android.network.model.Attachment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop

import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.file_extra_view_holder.view.*

import java.io.File

import unnamed.AttachmentOpenListener

class AttachmentAdapter(
        val attachments : List<Attachment>,
        val clickListener : View.OnClickListener,
        val listener: ChatListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return attachments.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.file_extra_view_holder, parent, false)
        return AttachmentViewHolder(view, listener, clickListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val attachmentHolder = holder as AttachmentViewHolder
        val attachment = attachments[position]


        // A null name shows "Unknown", and a null size is passed to formatFileSize as 0L.
        attachmentHolder.itemView.file_name.text = attachment.content.fileName ?: "Unknown"
        attachmentHolder.itemView.file_details.text = FileUtils.formatFileSize(attachment.content.size ?: 0L)

        // substringAfterLast returns the whole name when there is no dot, so a name like "report"
        // is tested as its own extension; a null name is tested as an empty string.
        if (attachment.content.hasThumb == true || FileUtils.isImageFile(attachment.content.fileName?.substringAfterLast(".") ?: "")) {

            attachmentHolder.itemView.setOnClickListener(AttachmentOpenListener(0, attachmentHolder, attachment))
            // Corner radius and request size both scale with pixelSize: at pixelSize 3 the radius
            // is 15 and the remote thumbnail is requested at 120 by 120.
            val roundedCornersTransformation = RoundedCornersTransformation(attachmentHolder.pixelSize * 5, 0)

            val multiTransformation = MultiTransformation(roundedCornersTransformation, CenterCrop())
            if (attachment.isLocal) {

                Glide.with(holder.itemView)
                        .load(File(attachment.content.path))
                        .transform(multiTransformation)
                        .into(holder.itemView.file_icon)
            } else {
                // The storage path is URL-encoded so slashes and spaces stay inside the one fspath
                // query value; the user's token and UserAgentHeaders are handed to
                // GlideUrlCustomCache along with the URL.
                Glide.with(holder.itemView)
                        .load(GlideUrlCustomCache(ASNetwork.baseUrl + "file.thumb?fspath=${Uri.encode(attachment.content.path)}&width=${attachmentHolder.pixelSize * 40}&height=${attachmentHolder.pixelSize * 40}", "token", AppState.user.token, UserAgentHeaders))
                        .placeholder(R.drawable.ic_image)
                        .transform(multiTransformation)
                        .into(holder.itemView.file_icon)
            }
        } else {

            attachmentHolder.itemView.setOnClickListener(AttachmentOpenListener(1, attachmentHolder, attachment))
            holder.itemView.file_icon.setImageDrawable(AppCompatResources.getDrawable(holder.itemView.context,
                    FileUtils.getFileIcon(attachment.content.fileName?.substringAfterLast(".") ?: "Unknown")))
        }

    }
}
