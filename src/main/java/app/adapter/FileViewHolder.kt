/*
 * Binds one file or folder record to a list row. Folders get a folder icon, a bold name and a
 * last-updated line. Image files get a rounded thumbnail that Glide loads from the server's
 * thumbnail endpoint. Other files get an icon chosen by extension. Each bind then sets the row tap
 * again and, depending on the list's read-only flag and the item's permission flags, shows or
 * hides the more button and sets or clears the long press. Clicks go through FileClickListener,
 * whose mode picks which FileListener method runs.
 */
package app.adapter

import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.valnenor.android.R
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.GlideUrlCustomCache
import com.valnenor.android.network.model.ASFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.model.Headers
import app.chat.ui.FileUtils
import app.chat.ui.RelativeTimeFormat
import app.callback.FileListener
import app.shared.AppState
import kotlinx.android.synthetic.main.file_view_holder.view.*
import kotlin.math.roundToInt

/**
 * Binds one file row. A tap opens the file. The more button and a long press report it through
 * onFileMenuRequested.
 */
class FileViewHolder(view: View, private val callback: FileListener) : RecyclerView.ViewHolder(view) {

    /**
     * Screen density rounded to whole pixels per dp and used for every size below. For example, a
     * density of 2.625 becomes 3, so the 40dp thumbnail is requested at 120 px.
     */
    private val dpUnit = itemView.context.resources.displayMetrics.density.roundToInt()

    fun bind(file: ASFile, readOnly: Boolean) {

        itemView.file_name.text = file.displayName ?: "Unknown"
        // A null size shows as 0. For folders this line is replaced at the next step by the
        // last-updated text.
        itemView.file_details.text = FileUtils.formatFileSize(file.size ?: 0)

        // Only the exact type string "folder" takes this branch. Any other type is treated as a
        // file and handled by its extension.
        if (file.type == "folder") {
            itemView.file_icon.setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_folder))

            val boldName = SpannableString(file.displayName)
            val boldSpan = StyleSpan(Typeface.BOLD)
            // The bold span runs from 0 to the name's length, so the whole name is bold.
            boldName.setSpan(boldSpan, 0, file.displayName?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemView.file_name.text = boldName

            // A null modification timestamp is passed as 0 to the relative-time formatter.
            itemView.file_details.text = itemView.context.getString(R.string.channel_last_updated,
                RelativeTimeFormat.describeLastUpdated(itemView.context, file.modificationTs ?: 0))

        } else if (FileUtils.isImageFile(file.extension ?: "")) {

            // The corner radius is 5dp in pixels with no margin. For example, density 3 gives a 15
            // px radius.
            val transformation = MultiTransformation(RoundedCornersTransformation(dpUnit * 5, 0), CenterCrop())

            // The path is URI-encoded so slashes, spaces and ampersands stay inside the single
            // fspath parameter. Width and height are both 40dp in pixels.
            val url = ASNetwork.baseUrl + "file.thumb?fspath=${Uri.encode(file.path)}&width=${dpUnit * 40}&height=${dpUnit * 40}"

            // The token is handed to GlideUrlCustomCache separately, and the header set passed is
            // the companion's user-agent-only map. The ic_image placeholder shows until the
            // thumbnail arrives.
            Glide.with(itemView.context).load(GlideUrlCustomCache(url, "token", AppState.user.token,
                UserAgentHeaders)).placeholder(R.drawable.ic_image).transform(transformation)
                .into(itemView.file_icon)

        } else {
            itemView.file_icon.setImageDrawable(AppCompatResources.getDrawable(itemView.context,
                                FileUtils.getFileIcon(file.extension ?: "")))
        }

        // Mode 0 means a tap on the row opens the file.
        itemView.setOnClickListener(FileClickListener(0, this, file))

        val isFolder = file.type == "folder"
        // A flag counts as denied only when it is exactly false. A null canMove or canDelete
        // leaves the folder modifiable.
        val notModifiable = isFolder && file.canMove == false && file.canDelete == false
        // A file is read-only only when download, delete and move are all explicitly false. For
        // example, a file with canDownload true but no move or delete right still gets the more
        // button.
        val readOnlyFile = file.type == "file" && file.canDownload == false && file.canDelete == false && file.canMove == false

        // Both branches set the button's visibility and the long-press listener, because recycled
        // holders would otherwise keep the previous row's state.
        if (!readOnly && !notModifiable && !readOnlyFile) {
            itemView.file_more_button.visibility = View.VISIBLE
            itemView.file_more_button.setOnClickListener(FileClickListener(1, this, file))
            // A long press does the same as the more button and is registered only for modifiable
            // rows; other rows clear it.
            itemView.setOnLongClickListener {
                callback.onFileMenuRequested(file)
                true
            }
        } else {
            itemView.file_more_button.visibility = View.GONE
            itemView.setOnLongClickListener(null)
        }
    }

    /**
     * These headers carry only the user agent, with no Authorization entry. Thumbnail loads above
     * pass this object.
     */
    companion object UserAgentHeaders : Headers {
        override fun getHeaders(): Map<String, String> {
            return mapOf(Pair("User-Agent", "Android"))
        }
    }

    /**
     * Mode 0 opens the file and mode 1 asks for its menu. Any other mode throws on click.
     */
    private class FileClickListener(private val mode: Int, private val holder: FileViewHolder, private val file: ASFile) : View.OnClickListener {

        override fun onClick(v: View) {

            // The mode is fixed when the listener is created: 0 for the row tap and 1 for the more
            // button.
            when(mode) {

                0 -> {
                    holder.callback.onFileOpened(file)
                }
                1 -> {
                    holder.callback.onFileMenuRequested(file)
                }
                else -> {
                    throw IllegalStateException()
                }
            }
        }
    }
}
