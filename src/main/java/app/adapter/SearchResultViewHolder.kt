/*
 * Binds one shared search-result row layout to an action, a file, a message or a user, with one
 * bind method per kind. Each method sets the title, shows or hides the details, content and image
 * views it needs, sets the separator, and installs a click listener that hands the bound item to
 * SearchResultListener. Because RecyclerView reuses holders, every bind sets these visibilities
 * itself rather than relying on the previous row's state. File and user rows load pictures through
 * Glide: file thumbnails pass the user token to GlideUrlCustomCache, and user avatars use
 * BearerHeaders.
 */
package app.adapter

import android.net.Uri
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.SearchResultListener
import app.chat.ui.RelativeTimeFormat
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.GlideUrlCustomCache
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

class SearchResultViewHolder(
        view: android.view.View,
        val callback: SearchResultListener
) : RecyclerView.ViewHolder(view) {

    /**
     * Thumbnail request headers carry only User-Agent; the user token goes to GlideUrlCustomCache
     * as its own arguments.
     */
    object UserAgentHeaderProvider : Headers {
        override fun getHeaders(): Map<String, String> = mapOf(
                ("User-Agent" to "Android")
        )
    }

    /**
     * Action rows have no image; content shows the action name and details shows the description
     * with trailing newlines trimmed, e.g. "Deploy\n\n" becomes "Deploy", while a null or blank
     * description hides details.
     */
    fun bindAction(action: Action, showSeparator: Boolean) {

        val details = itemView.findViewById<TextView>(R.id.search_result_details)
        details.visibility = View.VISIBLE

        val imageView = itemView.findViewById<ImageView>(R.id.search_result_image)
        imageView.visibility = View.GONE

        val titleView = itemView.findViewById<TextView>(R.id.search_result_title)
        titleView.text = action.channelName
        val contentView = itemView.findViewById<TextView>(R.id.search_result_content)
        contentView.visibility = View.VISIBLE
        contentView.text = action.name
        val descriptionText = action.description?.trimEnd('\n').orEmpty()
        if (descriptionText.isBlank()) {
            details.visibility = View.GONE
        } else {
            details.visibility = View.VISIBLE
            details.text = descriptionText
        }

        // A true showSeparator hides the separator and false shows it; the other bind methods
        // follow the same mapping.
        if (showSeparator) {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.GONE
        } else {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.VISIBLE
        }

        itemView.setOnClickListener {
            callback.onActionClicked(action)
        }
    }

    /**
     * File rows show the name as title, the joined highlights as bold HTML content, "size - last
     * updated" as details, and a thumbnail only for image file names.
     */
    fun bindFile(file: ASFile, highlights: List<String>, showSeparator: Boolean) {

        val details = itemView.findViewById<TextView>(R.id.search_result_details)
        details.visibility = View.VISIBLE

        val imageView = itemView.findViewById<ImageView>(R.id.search_result_image)
        imageView.visibility = View.GONE

        val titleView = itemView.findViewById<TextView>(R.id.search_result_title)
        titleView.text = file.name

        // A null modification time is passed as 0L to describeLastUpdated.
        val updateDate = itemView.context.getString(
                R.string.channel_last_updated,
                RelativeTimeFormat.describeLastUpdated(itemView.context, file.modificationTs ?: 0L)
        )
        // Stays "0B", with no space, when size is null, zero or negative.
        var newSize = "0B"

        val size = file.size ?: 0L

        if (size > 0) {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // digitGroup is the whole part of log base 1000 of size, as in FileUtils.formatFileSize,
            // so 1536 gives 1 and 1000000 gives 2.
            val digitGroup = (log10(size.toDouble()) / log10(1000.0)).toInt()
            // At most one decimal, with the default locale's marks: 1536 / 1000 = 1.536 formats as
            // "1.5", giving "1.5 KB", and 1000000 gives "1 MB".
            val sizeFormat = DecimalFormat("#,##0.#")
            newSize = sizeFormat.format(size / 1000.0.pow(digitGroup)) + " " + units[digitGroup]
        }

        // Joins highlight fragments with single spaces, so ["<em>a</em> b", "c"] gives "<em>a</em>
        // b c"; an empty list leaves the content empty.
        var highlightedString = ""
        highlights.forEach {
            if (highlightedString.isEmpty()) highlightedString = it
            else highlightedString += " " + it
        }

        // Highlight <em> tags become <b>, so Html.fromHtml renders the matched words bold.
        val html = highlightedString.replace("<em>", "<b>").replace("</em>", "</b>")
        val contentView = itemView.findViewById<TextView>(R.id.search_result_content)
        contentView.visibility = View.VISIBLE
        contentView.text = Html.fromHtml(html)

        details.text = "$newSize - $updateDate"


        // Only image extensions get a thumbnail
        val isImage = when ((file.displayName ?: "Unknown").substringAfterLast(".", "").lowercase()) {
            "png", "jpg", "jpeg", "gif" -> true
            else -> false
        }

        // The extension is taken after the last dot of displayName and lowercased: "Photo.JPG"
        // gives "jpg" and shows a thumbnail, while a null displayName becomes "Unknown", has no
        // dot, and yields an empty extension.
        if (isImage) {
            imageView.visibility = View.VISIBLE
            // Density is rounded to a whole factor, e.g. 2.75 becomes 3, giving a 15 px corner
            // radius and a 135 by 135 px thumbnail request.
            val scale = itemView.context.resources.displayMetrics.density.roundToInt()
            val radius = 5 * scale
            // Both transformations are applied in the listed order.
            val multi = MultiTransformation(
                    RoundedCornersTransformation(radius, 0),
                    CenterCrop()
            )

            // fspath is URI-encoded so slashes and spaces in file.path stay inside one query
            // parameter.
            val url =
                ASNetwork.baseUrl + "file.thumb?fspath=${Uri.encode(file.path)}&width=${
                    45 * scale
                }&height=${45 * scale}"

            val glideUrl = GlideUrlCustomCache(
                    url,
                    "token",
                    AppState.user.token,
                    UserAgentHeaderProvider
            )

            val glideRequest = Glide.with(itemView)
            glideRequest
                .load(glideUrl)
                .placeholder(R.drawable.ic_image)
                .transform(multi)
                .into(itemView.findViewById<ImageView>(R.id.search_result_image))
        }

        if (showSeparator) {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.GONE
        } else {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.VISIBLE
        }
        itemView.setOnClickListener {
            callback.onFileClicked(file)
        }
    }

    /**
     * Message rows show the channel name as title, the highlights as bold HTML content, and the
     * author through search_message_from as details; the image stays hidden.
     */
    fun bindMessage(message: Message, highlights: List<String>, showSeparator: Boolean) {
        val details = itemView.findViewById<TextView>(R.id.search_result_details)
        details.visibility = View.VISIBLE

        val imageView = itemView.findViewById<ImageView>(R.id.search_result_image)
        imageView.visibility = View.GONE

        val titleView = itemView.findViewById<TextView>(R.id.search_result_title)
        titleView.text = message.channelName

        var highlightedString = ""
        highlights.forEach {
            if (highlightedString.isEmpty()) highlightedString = it
            else highlightedString += " " + it
        }

        val html = highlightedString.replace("<em>", "<b>").replace("</em>", "</b>")
        val contentView = itemView.findViewById<TextView>(R.id.search_result_content)
        contentView.visibility = View.VISIBLE
        contentView.text = Html.fromHtml(html)

        details.text = itemView.context.getString(R.string.search_message_from, message.author)

        if (showSeparator) {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.GONE
        } else {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.VISIBLE
        }
        itemView.setOnClickListener {
            callback.onMessageSelected(message)
        }
    }

    /**
     * User rows hide details and content and show only the name beside a circular profile image.
     */
    fun bindUser(user: User, showSeparator: Boolean) {
        val details = itemView.findViewById<TextView>(R.id.search_result_details)
        details.visibility = View.GONE

        val contentView = itemView.findViewById<TextView>(R.id.search_result_content)
        contentView.visibility = View.GONE

        val imageView = itemView.findViewById<ImageView>(R.id.search_result_image)
        imageView.visibility = View.VISIBLE

        val titleView = itemView.findViewById<TextView>(R.id.search_result_title)
        titleView.text = user.name

        // Requests the medium avatar for user.id; BearerHeaders builds the Authorization value
        // from the current token each time Glide asks for headers.
        val glideUrl = GlideUrl(
                ASNetwork.baseUrl + "user.image.get?user_id=${user.id}&image_class=medium",
                BearerHeaders
        )
        val glideRequest = Glide.with(itemView)
        glideRequest
                .load(glideUrl)
                .placeholder(R.drawable.ic_profile)
                .circleCrop()
                .into(imageView)

        if (showSeparator) {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.GONE
        } else {
            itemView.findViewById<View>(R.id.search_result_separator).visibility = View.VISIBLE
        }
        itemView.setOnClickListener {
            // The loader frame is made visible before the callback runs, and that same view is
            // passed to the callback.
            itemView.findViewById<FrameLayout>(R.id.search_result_loader).visibility = View.VISIBLE
            callback.onUserClicked(user, itemView.findViewById(R.id.search_result_loader))
        }
    }
}
