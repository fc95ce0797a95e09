/*
 * Fills one recycled chat-list row from a Message: author, time, avatar, optional date separator,
 * body text or inline image, reaction chips, attachments or link preview, the quoted parent
 * message, the edited flag and the seen-by line. bind first hides or clears every optional view,
 * so nothing from the previous message stays, and then turns on only what this message needs.
 * bindAttachments and bindImage are called from bind and write into the same row. The
 * hasImageContent flag is set during bind and read further down the same bind to suppress the
 * seen-by row. Bottom padding is set on every path and depends on which sections ended up visible.
 */
package app.adapter

import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.callback.ChatListener
import app.chat.ui.FileUtils
import app.chat.ui.InitialsAvatar
import app.chat.ui.MarkdownParser
import app.chat.ui.SuggestionPopups
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.GlideUrlCustomCache
import com.valnenor.android.network.model.Attachment
import com.valnenor.android.network.model.AttachmentContent
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.ReadUser
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import io.noties.markwon.Markwon
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import unnamed.AttachmentClickListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

/**
 * Row holder for chat messages; the listener passed to the superclass supplies chat users and read
 * statuses, and the actions that the click handlers built here are given.
 */
class UserMessageViewHolder(
    view: View,
    callback: ChatListener
) : MessageViewHolder(view, callback) {

    // Set once an image message has been bound; hides the seen-by row
    var hasImageContent: Boolean = false
    /**
     * Screen density rounded to a whole number and used as a px-per-dp factor. For example, 2.625
     * becomes 3, so 16 dp of padding is 48 px; 1.5 rounds up to 2.
     */
    @JvmField val density: Int = itemView.context.resources.displayMetrics.density.roundToInt()

    /**
     * Sections run in a fixed order, and the early returns depend on that order. A deleted message
     * returns before reactions, attachments, the reply block and seen-by. A visible seen-by row
     * returns before the final padding reset.
     */
    fun bind(message: Message, showDateSeparator: Boolean) {
        // Holders are reused, so each flag and optional view is reset here before any section can
        // turn it back on.
        hasImageContent = false
        itemView.findViewById<TextView>(R.id.message_content).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.message_image).visibility = View.GONE

        itemView.findViewById<ConstraintLayout>(R.id.message_extra_container).visibility = View.GONE
        itemView.findViewById<ConstraintLayout>(R.id.message_extra_container).setOnClickListener(NoOpClickListener)
        itemView.findViewById<ImageView>(R.id.message_extra_favicon).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.message_extra_link).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.message_extra_title).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.message_extra_content).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.message_extra_image).visibility = View.GONE

        itemView.findViewById<ConstraintLayout>(R.id.message_extra_files_container).visibility = View.GONE
        itemView.findViewById<View>(R.id.message_extra_file_2).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.message_edited).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.message_seen_by).visibility = View.GONE

        itemView.findViewById<View>(R.id.message_date_separator).visibility = View.GONE
        itemView.findViewById<TextView>(R.id.message_date_separator_text).visibility = View.GONE

        itemView.findViewById<LinearLayout>(R.id.message_reactions_layout).removeAllViews()

        // Default padding is 16 dp on top and 8 dp at the bottom; the deleted-message and
        // no-seen-by paths later change the bottom to 16 dp.
        itemView.findViewById<ConstraintLayout>(R.id.message_container).setPadding(0, density * 16, 0, density * 8)

        /* Load author */

        itemView.findViewById<TextView>(R.id.message_author).text = message.author ?: itemView.context.getString(R.string.message_author_unknown)

        /* Load date */

        val createdAt = Calendar.getInstance(TimeZone.getDefault())
        // createdOnTs is in seconds and Calendar wants milliseconds, so 60 becomes 60000. A null
        // timestamp throws here. The pattern gives 12-hour time with a marker, so 14:05 shows as
        // "02:05 PM".
        createdAt.timeInMillis = message.createdOnTs!! * 1000
        itemView.findViewById<TextView>(R.id.message_date).text = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(createdAt.time)

        /* Parse content */

        val content = message.content as? String ?: String()

        /* Load profile pic */

        val author = callback.getChatUsers().firstOrNull { it.id == message.userId }
        // The author is looked up by id in the chat user list. A missing user or a null hasAvatar
        // both take the initials-only branch.
        if (author?.hasAvatar == true) {
            // The picture requested is that of the message author, at the medium image class.
            val avatarUrl = StringBuilder().append(ASNetwork.baseUrl).append("user.image.get?user_id=").append(message.userId).append("&image_class=medium").toString()
            // The avatar URL is wrapped with a headers object so Glide sends those headers with
            // the request; the initials drawable is shown until the bitmap arrives.
            val glideUrl = GlideUrl(avatarUrl, AuthorizedHeaders)
            Glide.with(itemView.context).asBitmap().load(glideUrl)
                .placeholder(
                    InitialsAvatar.createInitialsDrawable(
                        message.author ?: "AS",
                        40,
                        18,
                        R.color.card_top_background_grey,
                        R.color.default_icon_color,
                        itemView.context
                    )
                )
                .dontAnimate()
                .into(itemView.findViewById<ImageView>(R.id.message_profile_picture))
        } else {
            // With no avatar, the initials drawable is loaded straight through Glide. "AS" is used
            // when the author has no name.
            Glide.with(itemView.context).load(
                InitialsAvatar.createInitialsDrawable(
                    message.author ?: "AS",
                    40,
                    18,
                    R.color.card_top_background_grey,
                    R.color.default_icon_color,
                    itemView.context
                )
            ).into(itemView.findViewById<ImageView>(R.id.message_profile_picture))
        }
        // Tapping the avatar hands this holder and the message to the click listener.
        itemView.findViewById<ImageView>(R.id.message_profile_picture).setOnClickListener(SenderSelectClickListener(this, message))

        /* Show the date separator if needed */

        if (showDateSeparator) {
            // The separator text shows the full weekday, the full month name and a two-digit day,
            // in the device's default time zone and locale.
            itemView.findViewById<View>(R.id.message_date_separator).setVisibility(View.VISIBLE)
            itemView.findViewById<TextView>(R.id.message_date_separator_text).setVisibility(View.VISIBLE)
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            calendar.timeInMillis = message.createdOnTs!! * 1000
            itemView.findViewById<TextView>(R.id.message_date_separator_text).text = SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault()).format(calendar.time)
        } else {
            itemView.findViewById<View>(R.id.message_date_separator).setVisibility(View.GONE)
            itemView.findViewById<TextView>(R.id.message_date_separator_text).setVisibility(View.GONE)
        }

        /* Check if the message is deleted, if so we don't need to show anything else */

        if (message.deleted == true) {
            // Deleted messages show only an italic placeholder, because the asterisks make it
            // Markdown emphasis. The padding becomes 16 dp at both ends, and hasImageContent stays
            // false.
            itemView.findViewById<TextView>(R.id.message_content).visibility = View.VISIBLE
            itemView.findViewById<ConstraintLayout>(R.id.message_container).setPadding(0, density * 16, 0, density * 16)
            itemView.findViewById<TextView>(R.id.message_content).text = Markwon.create(itemView.context).toMarkdown("*${itemView.context.getString(R.string.message_deleted)}*&nbsp;  ")
            // Returning here skips reactions, attachments, the reply preview, the edited label and
            // seen-by. Those views keep the hidden state set at the top of bind.
            return
        }

        /* If it contains an image URL, it needs to attempt to load it */

        if (MarkdownParser.isImageUrl(content)) {
            // Setting this flag hides the seen-by row later in bind for image-only messages.
            hasImageContent = true
            itemView.findViewById<ImageView>(R.id.message_image).setOnClickListener(ImageOpenClickListener(callback, content))
            itemView.findViewById<ImageView>(R.id.message_image).setOnLongClickListener(MessageImageLongClickListener(callback, message))

            itemView.findViewById<TextView>(R.id.message_content).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.message_image).visibility = View.VISIBLE

            // The corner radius is 15 raw pixels, not scaled by density, and only the bottom
            // corners are rounded.
            val roundedCorners = RoundedCornersTransformation(15, 0, RoundedCornersTransformation.CornerType.BOTTOM)
            Glide.with(itemView.context).asBitmap().load(content).transform(roundedCorners, CenterCrop()).into(itemView.findViewById<ImageView>(R.id.message_image))

            // The runnable is queued on the row's message queue, so it runs after this bind has
            // returned.
            itemView.post(PaddingRunnable(this, density))

        } else if (content.isEmpty()){
            // An empty body leaves the text view hidden, though reactions, attachments and the
            // rest are still bound.
            itemView.findViewById<TextView>(R.id.message_content).visibility = View.GONE
        } else {
            /* If not, we just show the full content */

            itemView.findViewById<TextView>(R.id.message_content).visibility = View.VISIBLE

            // In Markdown, two trailing spaces before a newline force a hard line break. So "a\nb"
            // becomes "a  \nb" and is rendered on two lines instead of being joined.
            var contentReplaced = content.replace("\n", "  \n")

            // Mentions and action links are parsed from the original content, but the replacements
            // below are applied to the line-break-adjusted copy.
            val mentions = MarkdownParser.parseUserMentions(content)
            val actionLinks = MarkdownParser.parseActionLinks(content)

            for (user in mentions) {
                // A mention with id -9001 takes the all-link path. Both the lowercase and
                // capitalised link forms are replaced with "@" plus that user's name.
                if (user.id == -9001L) {
                    contentReplaced = contentReplaced.replace("[all](user://all)", "@${user.name}").replace("[All](user://all)", "@${user.name}")
                } else {
                    contentReplaced = contentReplaced.replace("[" + user.name + "](user://" + user.id + ")", "@" + user.name)
                }
            }

            for (action in actionLinks) {
                contentReplaced = contentReplaced.replace("[" + action.first + "](action://" + action.second + ")", "#" + action.first)
            }

            // The rendered text drops Markdown syntax. The spans below still take their offsets
            // from contentReplaced and only clamp them to the rendered length.
            val markdown: Spanned = Markwon.create(itemView.context).toMarkdown(contentReplaced)
            val sb = SpannableString(markdown)

            // Only the first occurrence of each "@name" is coloured. If the name is not found,
            // start falls back to 0, so the span covers the start of the text.
            for (user in mentions) {
                val match = "@${user.name}"
                val start = if (contentReplaced.indexOf(match) >= 0) contentReplaced.indexOf(match) else 0
                // The clamps keep setSpan within range. If sb has 5 chars and "@dev" is found at
                // 3, the end of 7 becomes 5. If start is 8, end clamps to 5, is raised to 8, and
                // both are clamped to 5, giving an empty span.
                var end = if ((start + match.length) > sb.length) sb.length else (start + match.length)
                if (end < start) end = start
                sb.setSpan(
                    ForegroundColorSpan(
                        itemView.resources.getColor(
                            R.color.colorPrimary,
                            itemView.context.theme
                        )
                    ), if (start > sb.length) sb.length else start, if (end > sb.length) sb.length else end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Action labels get the same first-match and clamping rules as mentions, matched as
            // "#label".
            for (action in actionLinks) {
                val match = "#${action.first}"
                val start = if (contentReplaced.indexOf(match) >= 0) contentReplaced.indexOf(match) else 0
                var end = if ((start + match.length) > sb.length) sb.length else (start + match.length)
                if (end < start) end = start
                sb.setSpan(
                    ForegroundColorSpan(
                        itemView.resources.getColor(
                            R.color.colorPrimary,
                            itemView.context.theme
                        )
                    ), if (start > sb.length) sb.length else start, if (end > sb.length) sb.length else end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            itemView.findViewById<TextView>(R.id.message_content).text = sb
        }

        /* Load reactions if exist */

        if (message.emoticons != null && message.emoticons!!.isNotEmpty()) {
            itemView.findViewById<LinearLayout>(R.id.message_reactions_layout).removeAllViews()
            // Reactions are grouped by value using the chat user list; each group carries its
            // value and the users who reacted.
            val groupedReactions = SuggestionPopups.groupReactions(message.emoticons!!, callback.getChatUsers())

            for (i in groupedReactions.indices) {
                val ctx = itemView.context
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Chips are separated by a 12 dp start margin and padded 10 dp horizontally and 6
                // dp vertically.
                params.marginStart = 12 * density
                val reactionChip = TextView(ctx)
                reactionChip.layoutParams = params
                reactionChip.isClickable = true
                reactionChip.background =
                    ctx.resources.getDrawable(R.drawable.reaction_background, ctx.theme)
                reactionChip.foreground =
                    ctx.resources.getDrawable(R.drawable.round_ripple, ctx.theme)
                reactionChip.setTextColor(
                    ctx.resources.getColor(
                        R.color.default_text_color,
                        ctx.theme
                    )
                )
                reactionChip.setTypeface(reactionChip.typeface, Typeface.BOLD)
                reactionChip.maxLines = 1
                reactionChip.setPadding(10 * density, 6 * density, 10 * density, 6 * density)
                // With more than three groups, the first two get their own chips and the rest
                // collapse into one "+N" chip, after which the loop stops. With exactly three
                // groups, all three get chips.
                if (i > 1 && groupedReactions.size > 3) {
                    // N is the total number of users across groups from index 2 onward. For groups
                    // with 1, 2, 3, 1 and 4 users, the chips read "value", "value 2" and "+8".
                    var total = 0
                    for (j in 2 until groupedReactions.size) {
                        total += groupedReactions[j].users.size
                    }
                    reactionChip.text = "+$total"
                    // The overflow chip's popup receives only the collapsed groups, from index 2
                    // to the end.
                    reactionChip.setOnClickListener(
                        ReactionsPopupListener(
                            this,
                            groupedReactions.subList(2, groupedReactions.size),
                            reactionChip
                        )
                    )
                    itemView.findViewById<LinearLayout>(R.id.message_reactions_layout).addView(reactionChip)
                    break
                } else {
                    // The count is added only when more than one user reacted; a single reaction
                    // shows just the value.
                    if (groupedReactions[i].users.size > 1) {
                        reactionChip.text =
                            StringBuilder().append(groupedReactions[i].value).append(" ")
                                .append(groupedReactions[i].users.size).toString()
                    } else {
                        reactionChip.text = groupedReactions[i].value
                    }
                    // Each single chip's listener gets the full grouped list and its own index.
                    reactionChip.setOnClickListener(ReactionDetailsListener(this, groupedReactions, i, reactionChip))
                    itemView.findViewById<LinearLayout>(R.id.message_reactions_layout).addView(reactionChip)
                }
            }

            // This is queued again so the padding runnable also runs after the reaction chips are
            // added.
            itemView.post(PaddingRunnable(this, density))
        }

        /* Load the attachments if needed */

        if (message.attachments != null && message.attachments!!.isNotEmpty() && !(URLUtil.isValidUrl(content) && (content.endsWith(".jpg") || content.endsWith(".png") || content.endsWith(".gif")))) {
            bindAttachments((message.attachments)!!)
        }

        // A long press on the message container gets this holder and the message.
        itemView.findViewById<ConstraintLayout>(R.id.message_container).setOnLongClickListener(MessageContainerLongClickListener(this, message))

        /* Load parent message if exists */

        if (message.parentMessage != null) {
            val parent = message.parentMessage!!

            itemView.findViewById<ConstraintLayout>(R.id.message_extra_container).visibility = View.VISIBLE

            var isImage = false
            // The parent is treated as an image only when it has no text and has at least one
            // attachment. Only the first attachment's extension is checked, lowercased, so
            // "IMG.JPG" matches "jpg". A path with no dot yields an empty extension and is not an
            // image. A null path throws.
            if ((parent.text.isNullOrBlank()) && !parent.attachments.isNullOrEmpty()) {
                val supportedImageExtensions = listOf("gif", "jpg", "png", "jpeg")
                val localAttachment = parent.attachments?.get(0)!!
                val fileExtension = localAttachment.content.path?.substringAfterLast(".", "")!!
                isImage = fileExtension.lowercase(Locale.getDefault()) in supportedImageExtensions

                if (isImage) {
                    itemView.findViewById<ImageView>(R.id.message_extra_image).visibility = View.VISIBLE
                    // The attachment path is URI-encoded into the fspath query of a download URL
                    // on the base host.
                    val fileUrl = ASNetwork.baseUrl + "file.download?fspath=${Uri.encode(localAttachment.content.path)}"
                    // The request wrapper gets the "token" key, the current user's token and a
                    // headers object; an image icon shows until the thumbnail loads.
                    val imageUrl = GlideUrlCustomCache(fileUrl, "token", AppState.user.token, FallbackHeaders)
                    // Corners are rounded by 5 dp, using the density factor, with no margin.
                    val roundedCorners = RoundedCornersTransformation(5 * density, 0)
                    Glide.with(itemView.context).asBitmap().load(imageUrl).placeholder(R.drawable.ic_image).transform(roundedCorners)
                        .into(itemView.findViewById<ImageView>(R.id.message_extra_image))
                }
            }

            // Image replies show only the image; everything else shows the reply title and text
            if (!isImage) {
                itemView.findViewById<TextView>(R.id.message_extra_title).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.message_extra_content).visibility = View.VISIBLE

                // A parent with blank text shows the plural attachment string, and the count
                // defaults to 1 when attachments is null. Otherwise the text is used with one
                // trailing space added.
                val parentContent: String = if (parent.text.isNullOrBlank()) {
                    itemView.resources.getQuantityString(R.plurals.notification_sent_attachment, parent.attachments?.size ?: 1, parent.attachments?.size ?: 1)
                } else {
                    "${parent.text} "
                }

                val rawTitle = itemView.context.getString(R.string.replying_to, parent.author)
                // The author's name is bolded from its first position in the formatted title. A
                // null author throws here.
                val startIndex = rawTitle.indexOf(parent.author!!)
                val title = SpannableString(rawTitle)

                title.setSpan(StyleSpan(Typeface.BOLD), startIndex, parent.author!!.length + startIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                itemView.findViewById<ConstraintLayout>(R.id.message_extra_container).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.message_extra_title).text = title

                var parentContentReplaced = parentContent
                // Reply text gets the same mention rewriting as the body but is not rendered as
                // Markdown. This means the span offsets come from the same string they are applied
                // to.
                val mentions = MarkdownParser.parseUserMentions(parentContent)

                for (user in mentions) {
                    if (user.id == -9001L) { // All
                        parentContentReplaced = parentContentReplaced.replace("[all](user://all)", "@${user.name}").replace("[All](user://all)", "@${user.name}")
                    } else {
                        parentContentReplaced = parentContentReplaced.replace("[" + user.name + "](user://" + user.id + ")", "@" + user.name)
                    }
                }

                val sb = SpannableString(parentContentReplaced)
                for (user in mentions) {
                    val match = "@${user.name}"
                    val start = if (parentContentReplaced.indexOf(match) >= 0) parentContentReplaced.indexOf(match) else 0
                    // The end is clamped to the string length, and a missing name again starts the
                    // span at 0.
                    val end = if ((start + match.length) > sb.length) sb.length else (start + match.length)
                    sb.setSpan(
                        ForegroundColorSpan(
                            itemView.resources.getColor(
                                R.color.colorPrimary,
                                itemView.context.theme
                            )
                        ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                itemView.findViewById<TextView>(R.id.message_extra_content).text = sb
            }
        }

        if (message.edited == true) {
            itemView.findViewById<TextView>(R.id.message_edited).visibility = View.VISIBLE
        }

        /* Load seen by users */

        val messageId = if (message.id != null) message.id!! else -1L
        if (messageId > -1) bindReadStatus(message)
        val seenBy = ArrayList<ReadUser>()
        for (watermark in callback.getReadStatuses()) {
            // A user counts as a reader when their watermark is at least this message id. For
            // example, a watermark of 120 covers message 118 but not 121. Watermarks from users
            // missing from the chat list are ignored.
            if (messageId > -1 && watermark.watermark >= messageId) {
                val indexOfUser = callback.getChatUsers().indexOfFirst { it.id == watermark.userId }
                if (indexOfUser > -1) {
                    val user = callback.getChatUsers()[indexOfUser]
                    // Null user ids and names fall back to -1 and an empty string.
                    seenBy.add(ReadUser(user.id ?: -1L, user.name ?: String()))
                }
            }
        }

        // The row appears only when someone read the message and the readers are not just the
        // current user. [current] alone is hidden; [current, other] shows a count of 2.
        if (seenBy.isNotEmpty() &&
            !(seenBy.size == 1 &&
                    seenBy[0].id == AppState.user.id
                    )
            ) {

            // The seen-by row is not shown for image messages
            if (!hasImageContent) {
                itemView.findViewById<TextView>(R.id.message_seen_by).visibility = View.VISIBLE

                // "Everyone" is chosen by comparing the reader count with the chat user count, not
                // by matching ids.
                if (seenBy.size == callback.getChatUsers().size) {
                    itemView.findViewById<TextView>(R.id.message_seen_by).text = itemView.context.getString(R.string.seen_by_everyone)
                } else {
                    // A single reader uses quantity 1 with their name. Several readers use the
                    // count as both the quantity and the argument.
                    val fullText = if (seenBy.size == 1) {
                        itemView.context.resources.getQuantityString(
                            R.plurals.seen_by,
                            1,
                            seenBy[0].name
                        )
                    } else {
                        itemView.context.resources.getQuantityString(
                            R.plurals.seen_by,
                            seenBy.size,
                            seenBy.size
                        )
                    }

                    val spannedString = SpannableString(fullText)

                    if (seenBy.size == 1) {
                        // Bolding runs from the name or count to the end of the text, so the span
                        // starts at its first position in the formatted string.
                        spannedString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            fullText.indexOf(seenBy[0].name),
                            fullText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } else {
                        spannedString.setSpan(
                            StyleSpan(Typeface.BOLD),
                            fullText.indexOf(seenBy.size.toString()),
                            fullText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    itemView.findViewById<TextView>(R.id.message_seen_by).text = spannedString
                }

                itemView.findViewById<TextView>(R.id.message_seen_by).setOnClickListener(SeenByPopupListener(this, seenBy))

                // This keeps 8 dp at the bottom, and the return skips the 16 dp reset below, which
                // applies only when no seen-by row is shown.
                itemView.findViewById<ConstraintLayout>(R.id.message_container).setPadding(0, density * 16, 0, density * 8)
                return
            }
        }

        // This is reached on every path that did not return above: no qualifying readers, the
        // current user alone, or an image message.
        itemView.findViewById<TextView>(R.id.message_seen_by).visibility = View.GONE
        itemView.findViewById<ConstraintLayout>(R.id.message_container).setPadding(0, density * 16, 0, density * 16)
    }

    /**
     * Reads attachments[0] directly, so the list must not be empty; bind calls this only for
     * non-empty lists. Only the first attachment's type picks between the link-preview layout and
     * the files layout.
     */
    override fun bindAttachments(attachments: List<Attachment>) {
        // Separate view layout
        if (attachments[0].type == "ATTACHMENT_TYPE_UNFURL") {
            val attachment = attachments[0]

            itemView.findViewById<ConstraintLayout>(R.id.message_extra_container).visibility = View.VISIBLE

            val contentUrl = attachment.content.url ?: String()
            // An unfurl whose URL is a valid image link shows just the image with 5 dp rounded
            // corners, using the same case-sensitive suffix test as bind.
            if (URLUtil.isValidUrl(contentUrl) && (contentUrl.endsWith(".jpg") || contentUrl.endsWith(".png") || contentUrl.endsWith(".gif"))) {
                itemView.findViewById<ImageView>(R.id.message_extra_image).visibility = View.VISIBLE
                val roundedCorners = RoundedCornersTransformation(5 * density, 0)
                Glide.with(itemView.context).load(attachment.content.url).transform(roundedCorners, CenterCrop()).into(itemView.findViewById<ImageView>(R.id.message_extra_image))
            } else {
                itemView.findViewById<ImageView>(R.id.message_extra_favicon).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.message_extra_link).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.message_extra_title).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.message_extra_content).visibility = View.VISIBLE
                // A non-image unfurl shows favicon, link, title and description, and the whole
                // card becomes clickable. The no-op listener set at the start of bind is replaced
                // only here.
                itemView.findViewById<ConstraintLayout>(R.id.message_extra_container).setOnClickListener(LinkCardClickListener(this, attachment))

                // A null title becomes empty; the title is trimmed and bolded across its whole
                // length.
                val title = (attachment.content.title ?: String()).trim()
                val span = SpannableString(title)
                span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                itemView.findViewById<TextView>(R.id.message_extra_title).text = span
                itemView.findViewById<TextView>(R.id.message_extra_content).text = attachment.content.description
                Glide.with(itemView.context).load(attachment.content.favicon).into(itemView.findViewById<ImageView>(R.id.message_extra_favicon))
                itemView.findViewById<TextView>(R.id.message_extra_link).text = attachment.content.url
            }
        } else { // Files layout
            itemView.findViewById<ConstraintLayout>(R.id.message_extra_files_container).visibility = View.VISIBLE
            // The header counts every attachment, even though at most two slots are filled below.
            itemView.findViewById<TextView>(R.id.message_extra_files_title).text = itemView.resources.getQuantityString(R.plurals.files_upload, attachments.size, attachments.size)
            val firstAttachmentContent: AttachmentContent = attachments[0].content

            itemView.findViewById<View>(R.id.message_extra_file_1).findViewById<TextView>(R.id.file_name).text = firstAttachmentContent.fileName
            itemView.findViewById<View>(R.id.message_extra_file_1).findViewById<TextView>(R.id.file_details).text = FileUtils.formatFileSize(firstAttachmentContent.size ?: 0)

            // The first file gets a thumbnail when the server marks it hasThumb or its extension
            // is an image type. A name with no dot passes the whole name as the extension. The
            // click listener gets code 0 for a thumbnail and 1 for an icon.
            if (firstAttachmentContent.hasThumb == true || FileUtils.isImageFile(firstAttachmentContent.fileName?.substringAfterLast(".") ?: String())) {
                itemView.findViewById<View>(R.id.message_extra_file_1).setOnClickListener(AttachmentClickListener(0, this, firstAttachmentContent))
                // Thumbnails need a path, and a null path throws.
                bindImage(firstAttachmentContent.path!!, attachments[0].isLocal, itemView.findViewById<View>(R.id.message_extra_file_1).findViewById(R.id.file_icon))
            } else {
                itemView.findViewById<View>(R.id.message_extra_file_1).setOnClickListener(AttachmentClickListener(1, this, firstAttachmentContent))
                itemView.findViewById<View>(R.id.message_extra_file_1).findViewById<ImageView>(R.id.file_icon).setImageDrawable(
                    AppCompatResources.getDrawable(
                        itemView.context,
                        FileUtils.getFileIcon(firstAttachmentContent.fileName?.substringAfterLast(".") ?: String())
                    )
                )
            }

            // With exactly two attachments, the second slot shows the second file, with codes 2
            // and 3 chosen the same way as codes 0 and 1.
            if (attachments.size == 2) {
                val secondAttachmentContent: AttachmentContent = attachments[1].content

                itemView.findViewById<View>(R.id.message_extra_file_2).visibility = View.VISIBLE

                itemView.findViewById<View>(R.id.message_extra_file_2).findViewById<TextView>(R.id.file_name).text = secondAttachmentContent.fileName
                itemView.findViewById<View>(R.id.message_extra_file_2).findViewById<TextView>(R.id.file_details).text = FileUtils.formatFileSize(secondAttachmentContent.size ?: 0)

                if (secondAttachmentContent.hasThumb == true || FileUtils.isImageFile(secondAttachmentContent.fileName?.substringAfterLast(".") ?: String())) {
                    itemView.findViewById<View>(R.id.message_extra_file_2).setOnClickListener(AttachmentClickListener(2, this, secondAttachmentContent))
                    bindImage(secondAttachmentContent.path!!, attachments[1].isLocal, itemView.findViewById<View>(R.id.message_extra_file_2).findViewById(R.id.file_icon))
                } else {
                    itemView.findViewById<View>(R.id.message_extra_file_2).setOnClickListener(AttachmentClickListener(3, this, secondAttachmentContent))
                    itemView.findViewById<View>(R.id.message_extra_file_2).findViewById<ImageView>(R.id.file_icon).setImageDrawable(
                        AppCompatResources.getDrawable(
                            itemView.context,
                            FileUtils.getFileIcon(secondAttachmentContent.fileName?.substringAfterLast(".") ?: String())
                        )
                    )
                }
            } else if (attachments.size > 2) {
                itemView.findViewById<View>(R.id.message_extra_file_2).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.message_extra_file_2).findViewById<TextView>(R.id.file_name).text =
                    itemView.context.getString(R.string.files_extra_title, attachments.size - 1)
                itemView.findViewById<View>(R.id.message_extra_file_2).findViewById<TextView>(R.id.file_details).text =
                    itemView.context.getString(R.string.files_extra_details)
                itemView.findViewById<View>(R.id.message_extra_file_2).findViewById<ImageView>(R.id.file_icon).setImageDrawable(
                    AppCompatResources.getDrawable(itemView.context, R.drawable.ic_txt)
                )
                itemView.findViewById<View>(R.id.message_extra_file_2).setOnClickListener(AttachmentClickListener(4, this, attachments))
            }
        }
    }

    /**
     * Draws a file thumbnail into the given view with 5 dp corners and a centre crop.
     */
    fun bindImage(path: String, isLocal: Boolean, imageView: ImageView) {
        val roundedCorners = RoundedCornersTransformation(5 * density, 0)
        if (isLocal) {
            // Local files are loaded from the device path without any network request.
            Glide.with(itemView.context).load(File(path)).apply(RequestOptions().transform(roundedCorners, CenterCrop())).into(imageView)
        } else {
            // Remote thumbnails are requested at 40 dp per side in pixels, so a density factor of
            // 3 asks for width=120&height=120.
            val thumbUrl = StringBuilder().apply {
                append(ASNetwork.baseUrl)
                append("file.thumb?" + "fspath=" + Uri.encode(path) + "&width=")
                append(40 * density)
                append("&height=")
                append(40 * density)
            }.toString()

            // The thumbnail request carries the "token" key, the user's token and the fixed
            // User-Agent header defined below.
            val fileUrl = GlideUrlCustomCache(thumbUrl, "token", AppState.user.token, UserAgentHeaders)

            Glide.with(itemView.context).asBitmap().load(fileUrl).placeholder(R.drawable.ic_image)
                .apply(RequestOptions().transform(roundedCorners, CenterCrop())).into(imageView)
        }
    }

    // Headers sent with thumbnail requests
    object UserAgentHeaders : Headers {
        /**
         * Each call returns a single fixed User-Agent entry with the value "Android".
         */
        override fun getHeaders(): Map<String, String> {
            return mapOf("User-Agent" to "Android")
        }
    }
}
