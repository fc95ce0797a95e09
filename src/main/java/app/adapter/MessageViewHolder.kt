/*
 * Binds a single chat message row: link previews or file attachments, the "seen by" label with its
 * reader popup, and a popup card for a message author. bindAttachments and bindReadStatus work on
 * the views inside itemView and take chat users and read watermarks from the ChatListener
 * callback. bindReadStatus also reports unread messages, both to the callback and over
 * ASWebSocket. loadThumbnail and showUserPopup send authenticated image requests through Glide,
 * and dpScale sizes every pixel value used here.
 */
package app.adapter

import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AttachmentClickListener
import app.adapter.UserPopupClickListener
import app.chat.ui.RelativeTimeFormat.describeLastUpdated
import app.chat.ui.FileUtils.formatFileSize
import app.chat.ui.FileUtils.getFileIcon
import app.callback.ChatListener
import app.shared.AppState
import app.ui.adapter.SeenByAdapter
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.GlideUrlCustomCache
import com.valnenor.android.network.model.Attachment
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.ReadUser
import com.valnenor.android.network.model.User
import com.valnenor.android.websocket.ASWebSocket
import com.valnenor.android.websocket.command.WSReadNotification
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.button.MaterialButton
import com.squareup.moshi.Moshi
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import unnamed.AttachmentMenuListener

/**
 * Open so that subclasses can override bindAttachments. The callback supplies chat-wide data and
 * receives seen notifications, and the attachment listeners take this holder as an argument.
 */
open class MessageViewHolder(
    view: View,
    @JvmField val callback: ChatListener,
) : RecyclerView.ViewHolder(view) {

    // Screen density rounded to whole pixels per dp
    @JvmField val dpScale: Int =
        view.context.resources.displayMetrics.density.roundToInt()

    /**
     * When true, bindReadStatus always takes its else branch, which hides the seen-by label and
     * restores the 16 dp bottom padding, even if other users have read the message.
     */
    var seenByExpanded = false

    /**
     * Fixed Glide header set that adds a User-Agent value; loadThumbnail passes it to
     * GlideUrlCustomCache together with the user's token.
     */
    object UserAgentHeaders : Headers {
        override fun getHeaders(): Map<String, String> = mapOf(
            "User-Agent" to "Android"
        )
    }

    /**
     * Loads a server-made thumbnail of the file at path into icon, showing ic_image until the
     * image arrives.
     */
    fun loadThumbnail(path: String, icon: ImageView) {
        // The path is URI-encoded, and the size asked for is a 40 dp square in pixels, so with
        // dpScale 3 the query ends with width=120&height=120.
        val thumbPath =
            ASNetwork.baseUrl + "file.thumb?fspath=${Uri.encode(path)}&width=${(40 * dpScale)}&height=${(40 * dpScale)}"

        // The current user's token from AppState goes into the request under the "token" key, so a
        // user must be set before this runs.
        val glideUrl = GlideUrlCustomCache(
            thumbPath, "token", AppState.user.token, UserAgentHeaders
        )
        // Corner radius is 5 dp in pixels (15 at dpScale 3) with zero margin, followed by
        // CenterCrop in the listed order.
        val roundedCornersOpts = MultiTransformation(
            RoundedCornersTransformation(5 * dpScale, 0), CenterCrop()
        )
        Glide.with(itemView.context)
            .load(glideUrl)
            .placeholder(R.drawable.ic_image)
            .apply(RequestOptions().transform(roundedCornersOpts))
            .into(icon)
    }

    /**
     * Only the first element decides the layout, so the list must be non-empty. An unfurl shows a
     * single preview of attachments[0]; any other type shows a files box with at most two slots.
     */
    open fun bindAttachments(attachments: List<Attachment>) {

        if (attachments[0].type == "ATTACHMENT_TYPE_UNFURL") {
            val attachment = attachments[0]
            with(itemView) {

                findViewById<ConstraintLayout>(R.id.message_extra_container).visibility =
                    View.VISIBLE

                // A null URL becomes "", which fails isValidUrl and so falls through to the link
                // card.
                val url = attachment.content.url ?: ""
                // The extension check is case-sensitive and looks only at the end of the string,
                // so a URL ending in ".JPG" or carrying a query string after ".png" gets the card
                // layout, not the inline image.
                if (URLUtil.isValidUrl(url) && (url.endsWith(
                        ".jpg"
                    ) || url.endsWith(".png") || url.endsWith(
                        ".gif"
                    ))
                ) {
                    findViewById<ImageView>(R.id.message_extra_image).visibility = View.VISIBLE

                    val roundedCornersOpts = MultiTransformation(
                        RoundedCornersTransformation(5 * dpScale, 0), CenterCrop()
                    )

                    Glide.with(context).load(attachment.content.url)
                        .apply(RequestOptions().transform(roundedCornersOpts))
                        .into(findViewById<ImageView>(R.id.message_extra_image))
                } else {
                    findViewById<ImageView>(R.id.message_extra_favicon).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.message_extra_link).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.message_extra_title).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.message_extra_content).visibility = View.VISIBLE

                    // Only the card layout gets a click listener on the container; the
                    // inline-image path sets none here.
                    findViewById<ConstraintLayout>(R.id.message_extra_container).setOnClickListener(
                        AttachmentClickListener(this@MessageViewHolder, attachment)
                    )

                    // A null title becomes "", and the bold span covers the whole trimmed title.
                    val title = "${attachment.content.title?.trim() ?: ""}"
                    SpannableString(title).apply {
                        setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }.apply {
                        findViewById<TextView>(R.id.message_extra_title).text = this
                    }

                    findViewById<TextView>(R.id.message_extra_content).text =
                        attachment.content.description

                    Glide.with(context).load(attachment.content.favicon).into(
                        findViewById<ImageView>(R.id.message_extra_favicon)
                    )

                    findViewById<TextView>(R.id.message_extra_link).text = attachment.content.url
                }
            }
        } else {
            with(itemView) {
                findViewById<ConstraintLayout>(R.id.message_extra_files_container).visibility =
                    View.VISIBLE

                // The count is given both as the plural quantity and as the format argument, so 3
                // attachments pick the "other" form with the number 3.
                findViewById<TextView>(R.id.message_extra_files_title).text =
                    resources.getQuantityString(
                        R.plurals.files_upload, attachments.size, attachments.size
                    )

                val attachment1 = attachments[0].content

                // A null hasThumb counts as false. The first argument to AttachmentMenuListener
                // differs per case: 0 for a first file with a thumbnail, 1 for one without, 2 and
                // 3 for the second file, and 4 for the overflow summary.
                if (attachment1.hasThumb == true) {
                    findViewById<View>(R.id.message_extra_file_1).setOnClickListener(
                        AttachmentMenuListener(0, this@MessageViewHolder, attachment1)
                    )
                    findViewById<View>(R.id.message_extra_file_1).findViewById<TextView>(R.id.file_name).text =
                        attachment1.fileName
                    findViewById<View>(R.id.message_extra_file_1).findViewById<TextView>(R.id.file_details).text =
                        formatFileSize(attachment1.size ?: 0L)
                    // A file marked hasThumb must carry a non-null path, otherwise the !! throws
                    // here.
                    loadThumbnail(
                        attachment1.path!!,
                        findViewById<View>(R.id.message_extra_file_1).findViewById<ImageView>(R.id.file_icon)
                    )
                } else {
                    findViewById<View>(R.id.message_extra_file_1).setOnClickListener(
                        AttachmentMenuListener(1, this@MessageViewHolder, attachment1)
                    )
                    findViewById<View>(R.id.message_extra_file_1).findViewById<TextView>(R.id.file_name).text =
                        attachment1.fileName
                    findViewById<View>(R.id.message_extra_file_1).findViewById<TextView>(R.id.file_details).text =
                        formatFileSize(attachment1.size ?: 0L)
                    // Files without a thumbnail get a static icon chosen from the file name, and a
                    // null name is passed as "".
                    findViewById<View>(R.id.message_extra_file_1).findViewById<ImageView>(R.id.file_icon)
                        .setImageDrawable(
                            AppCompatResources.getDrawable(
                                context, getFileIcon(attachment1.fileName ?: "")
                            )
                        )
                }

                when {
                    // With exactly two attachments the second slot shows the real second file.
                    // With a single attachment neither branch runs, and the second slot's
                    // visibility is left untouched.
                    attachments.size == 2 -> {
                        val attachment2 = attachments[1].content

                        findViewById<View>(R.id.message_extra_file_2).visibility = View.VISIBLE
                        findViewById<View>(R.id.message_extra_file_2).findViewById<TextView>(R.id.file_name).text =
                            attachment2.fileName
                        findViewById<View>(R.id.message_extra_file_2).findViewById<TextView>(R.id.file_details).text =
                            formatFileSize(attachment2.size ?: 0L)

                        if (attachment2.hasThumb == true) {
                            findViewById<View>(R.id.message_extra_file_2).setOnClickListener(
                                AttachmentMenuListener(2, this@MessageViewHolder, attachment2)
                            )
                            loadThumbnail(
                                attachment2.path!!,
                                findViewById<View>(R.id.message_extra_file_2).findViewById(R.id.file_icon)
                            )
                        } else {
                            findViewById<View>(R.id.message_extra_file_2).setOnClickListener(
                                AttachmentMenuListener(3, this@MessageViewHolder, attachment2)
                            )
                            findViewById<View>(R.id.message_extra_file_2).findViewById<ImageView>(
                                R.id.file_icon
                            ).setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context, getFileIcon(attachment2.fileName ?: "")
                                )
                            )
                        }
                    }
                    // With more than two, the second slot becomes a summary of everything past the
                    // first file; for 5 attachments the title is formatted with 4, and its
                    // listener receives the whole list.
                    attachments.size > 2 -> {
                        findViewById<View>(R.id.message_extra_file_2).visibility = View.VISIBLE
                        findViewById<View>(R.id.message_extra_file_2).findViewById<TextView>(R.id.file_name).text =
                            context.getString(R.string.files_extra_title, attachments.size - 1)
                        findViewById<View>(R.id.message_extra_file_2)
                            .findViewById<TextView>(R.id.file_details).text =
                            context.getString(R.string.files_extra_details)
                        findViewById<View>(R.id.message_extra_file_2).findViewById<ImageView>(R.id.file_icon)
                            .setImageDrawable(
                                AppCompatResources.getDrawable(context, R.drawable.ic_txt)
                            )
                        findViewById<View>(R.id.message_extra_file_2).setOnClickListener(
                            AttachmentMenuListener(4, this@MessageViewHolder, attachments)
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds the list of chat users whose read watermark has reached this message, reports the
     * message as seen if the current user is not in it, and then shows or hides the seen-by label.
     * message.id must be non-null.
     */
    fun bindReadStatus(message: Message) {

        val readUsers = mutableListOf<ReadUser>()

        for (readStatus in callback.getReadStatuses()) {
            // A watermark counts as read when it is at or past this message's id; watermark 120
            // marks message 118 as read but not message 121.
            if (readStatus.watermark >= message.id!!) {
                // A status whose userId matches no chat user is dropped, and a user with a null id
                // or name is stored as -1 or "".
                val user = callback.getChatUsers().firstOrNull { user ->
                    user.id == readStatus.userId
                }

                if (user != null) {
                    readUsers.add(
                       ReadUser(
                        id = user.id ?: -1,
                        name = user.name ?: ""
                    )
                    )
                }
            }
        }

        // This runs before and apart from the visibility check, so the callback hears of the
        // unread message even when the label stays hidden.
        if (readUsers.indexOfFirst { it.id == AppState.user.id } == -1) {
            callback.onMessageSeen(message.id!!)
        }

        // Hidden when nobody read it, or only the current user did
        val visible = (readUsers.size > 1 || readUsers.firstOrNull()?.id != AppState.user.id)

        // Example: readers [current user] gives visible false, so the label is hidden; readers
        // [current user, Alice] or just [Alice] show it.
        if (readUsers.isNotEmpty() && visible && !seenByExpanded) {
            with(itemView) {
                findViewById<TextView>(R.id.message_seen_by).visibility = View.VISIBLE

                when {
                    // Compared by count only: 4 readers in a chat of 4 users reads "seen by
                    // everyone" whatever the user ids are.
                    readUsers.size == callback.getChatUsers().size -> {
                        findViewById<TextView>(R.id.message_seen_by).text =
                            context.getString(R.string.seen_by_everyone)
                    }
                    readUsers.size == 1 -> {
                        val text = context.resources.getQuantityString(R.plurals.seen_by, 1, readUsers[0].name)

                        SpannableString(text).apply {
                            // Bold runs from the first place the reader's name appears in the
                            // formatted text through to the end of the string.
                            setSpan(StyleSpan(Typeface.BOLD), text.indexOf(readUsers[0].name),
                                text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }.apply {
                            findViewById<TextView>(R.id.message_seen_by).text = this
                        }
                    }
                    else -> {
                        val text = context.resources.getQuantityString(
                            R.plurals.seen_by, readUsers.size, readUsers.size
                        )

                        SpannableString(text).apply {
                            // Here the bold starts at the first place the reader count's digits
                            // appear in the text, for example at "3" when there are 3 readers.
                            setSpan(StyleSpan(Typeface.BOLD), text.indexOf(readUsers.size.toString()),
                                text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }.apply {
                            findViewById<TextView>(R.id.message_seen_by).text = this
                        }
                    }
                }

                // The popup's adapter gets the readUsers list built in this call, so a later bind
                // installs a new listener with fresh data.
                findViewById<TextView>(R.id.message_seen_by).setOnClickListener {
                    val popupView =
                        LayoutInflater.from(context).inflate(R.layout.reaction_details, null)
                    popupView.findViewById<RecyclerView>(R.id.reactions_recyclerview).apply {
                        adapter = SeenByAdapter(readUsers)
                    }
                    // The popup is created focusable, and it opens 4 dp below the label with
                    // Gravity.TOP.
                    val window = PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT, true)
                    window.showAsDropDown(
                        findViewById<TextView>(R.id.message_seen_by),
                        0, 4 * dpScale, Gravity.TOP
                    )
                }

                // Tell the server the current user has now read this message
                if (readUsers.firstOrNull { it.id == AppState.user.id } == null) {
                    // Reached only when the label is shown, not expanded, and the current user is
                    // not a reader; the notification carries the message id and channel id, and
                    // both must be non-null.
                    val wsReadNotification = WSReadNotification(
                        "ws_read_notification",
                        message.id!!,
                        message.channelId!!
                    )

                    // A new Moshi instance is built on every call to turn the command into a JSON
                    // string.
                    val json =
                        Moshi.Builder().build().adapter(WSReadNotification::class.java)
                            .toJson(wsReadNotification)

                    // If the socket has not been initialized, the notification is skipped and
                    // nothing is queued for later.
                    if (ASWebSocket.isWSInitialized()) {
                        ASWebSocket.sendMessage(json)
                    }
                }

                // A visible label gets an 8 dp bottom padding; the hidden case below uses 16 dp.
                findViewById<ConstraintLayout>(R.id.message_container).setPadding(
                    0, 16 * dpScale, 0, 8 * dpScale
                )
            }
        } else {
            itemView.findViewById<TextView>(R.id.message_seen_by).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.message_container).setPadding(
                0, 16 * dpScale, 0, 16 * dpScale
            )
        }
    }

    companion object {

        /**
         * Static and JVM-visible, so Java callers can pass any holder whose itemView contains
         * message_profile_picture; it anchors a user card popup to that view.
         */
        @JvmStatic
        fun showUserPopup(viewHolder: MessageViewHolder, user: User) {
            val baseUrl = ASNetwork.baseUrl
            // Asks for the medium-size avatar of user.id; the URL is only used if hasAvatar is
            // true.
            val url = "${baseUrl}user.image.get?user_id=${user.id}&image_class=medium"

            val profileUrl = GlideUrl(url, AuthorizedHeaders)

            with(viewHolder.itemView) {
                val view = LayoutInflater.from(context).inflate(R.layout.user_popup_layout, null)
                val popupWindow = PopupWindow(view, WRAP_CONTENT, WRAP_CONTENT, true)

                view.findViewById<TextView>(R.id.user_popup_name).text = user.name
                // The last-seen text is always built first and only replaced when the user is
                // online, so lastActiveTs must be non-null even for online users.
                view.findViewById<TextView>(R.id.user_popup_status).text =
                    context.getString(
                        R.string.user_last_seen, describeLastUpdated(
                            context, user.lastActiveTs!!
                        )
                    )

                // When hasAvatar is null or false, no request is made and the image view keeps
                // whatever its layout sets.
                if (user.hasAvatar == true) {
                    Glide.with(context)
                        .load(profileUrl)
                        .placeholder(R.drawable.ic_profile)
                        .circleCrop()
                        .into(view.findViewById<ImageView>(R.id.user_popup_profile_picture))
                }

                if (user.onlineStatus == true) {
                    view.findViewById<ImageView>(R.id.user_popup_user_online).visibility =
                        View.VISIBLE
                    view.findViewById<TextView>(R.id.user_popup_status).text =
                        context.getString(R.string.user_online_now)
                } else {
                    view.findViewById<ImageView>(R.id.user_popup_user_online).visibility = View.GONE
                }

                // Role codes map 100 to owner, 50 to manager, 30 and 20 to collaborator, and 10 to
                // view; any other value leaves user_popup_role as inflated.
                when (user.role) {
                    100 -> {
                        view.findViewById<TextView>(R.id.user_popup_role).text =
                            context.getString(R.string.user_role_owner)
                    }
                    50 -> {
                        view.findViewById<TextView>(R.id.user_popup_role).text =
                            context.getString(R.string.user_role_manager)
                    }
                    30, 20 -> {
                        view.findViewById<TextView>(R.id.user_popup_role).text =
                            context.getString(R.string.user_role_collaborator)
                    }
                    10 -> {
                        view.findViewById<TextView>(R.id.user_popup_role).text =
                            context.getString(R.string.user_role_view)
                    }
                }

                // The listener is handed this holder, the popup view, the user and the
                // popupWindow.
                view.findViewById<MaterialButton>(R.id.user_popup_direct_button)
                    .setOnClickListener(
                        UserPopupClickListener(viewHolder, view, user, popupWindow)
                    )

                // Measuring with 0 for both specs (UNSPECIFIED) gives the view its natural size
                // before it is shown, which the offset below needs.
                view.measure(0, 0)

                // Centre the popup vertically on the profile picture
                val popupHeight = -(view.measuredHeight / 2) - (viewHolder.itemView.findViewById<ImageView>(R.id.message_profile_picture).measuredHeight / 2)

                // Gravity.END lines the popup up with the end edge of the profile picture.
                popupWindow.showAsDropDown(
                    viewHolder.itemView.findViewById<ImageView>(R.id.message_profile_picture),
                    0, popupHeight, Gravity.END
                )
            }
        }

    }

}
