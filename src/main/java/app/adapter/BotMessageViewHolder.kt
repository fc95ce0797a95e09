package app.adapter

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.ChatListener
import app.shared.AppState
import com.squareup.moshi.Moshi
import com.valnenor.android.R
import com.valnenor.android.network.model.BotMessage
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.ReadUser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BotMessageViewHolder(itemView: View, val callback: ChatListener) : RecyclerView.ViewHolder(itemView) {

    fun bind(botMessage: Message) {
        // A new Moshi instance and adapter are built on every bind. A null parse result makes the
        // type check below false, so the fallback text is shown.
        val parsedMessage = Moshi.Builder().build().adapter(BotMessage::class.java).fromJsonValue(botMessage.content)
        // Clears any click handler left by an earlier bind of this recycled holder; only a meeting
        // token sets a new one.
        itemView.setOnClickListener(null)
        if (parsedMessage?.type in 1..2) {
            itemView.findViewById<TextView>(R.id.bot_text).run {
                // A null message becomes an empty string, so no tokens match and the text stays
                // empty.
                var text = parsedMessage!!.message ?: ""
                // Tokens look like "[label](scheme://value)", the label part being optional
                // Text in round brackets that is not a "scheme://" link is left as it is
                val matches = "(\\[(.*?)\\])?\\((.*?)\\)".toRegex().findAll(text).filter { it.value.contains("://") }.toList()
                matches.forEach { matchResult ->
                    val label = matchResult.value.substringBefore("(").replace("[", "").replace("]", "")
                    var replacement: String = label
                    if (matchResult.value.contains("user://")) {
                        replacement = "@$label"
                    } else if (matchResult.value.contains("timestamp://")) {
                        // The value is in seconds, after the optional label; non-numeric content
                        // throws NumberFormatException.
                        val timestamp = matchResult.value.substringAfter("(timestamp://").replace(")", "").toLong()
                        val calendar = Calendar.getInstance().apply {
                            // Converts seconds to milliseconds, e.g. 90 becomes 90000.
                            timeInMillis = timestamp * 1000
                        }
                        // Uses a 12-hour clock with an AM/PM marker, in the device's default
                        // locale and time zone.
                        replacement = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(calendar.time)
                    }

                    // String.replace rewrites every occurrence of the same token text at once.
                    text = text.replace(matchResult.value, replacement)
                }

                // Spans go on the fully rewritten text, so the loop below works out each
                // replacement again instead of tracking positions during rewriting.
                val spanText = SpannableString(text)

                // Highlight every replaced token in the final text
                matches.forEach { matchResult ->
                    val label = matchResult.value.substringBefore("(").replace("[", "").replace("]", "")
                    var replacement: String = label
                    if (matchResult.value.contains("user://")) {
                        replacement = "@$label"
                    } else if (matchResult.value.contains("timestamp://")) {
                        val timestamp = matchResult.value.substringAfter("(timestamp://").replace(")", "").toLong()
                        val calendar = Calendar.getInstance().apply {
                            timeInMillis = timestamp * 1000
                        }
                        replacement = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(calendar.time)
                    } else if (matchResult.value.contains("meeting://")) {
                        // The whole row becomes the click target, not the link text. With several
                        // meeting tokens, the last one's listener is kept.
                        itemView.setOnClickListener(MeetingLinkClickListener(matchResult, this@BotMessageViewHolder, parsedMessage))
                    }

                    // Only the first occurrence of the replacement is found. A replacement that is
                    // missing falls back to 0, and an empty label gives an empty span 0..0.
                    val startIndex = if (text.indexOf(replacement) >= 0) text.indexOf(replacement) else 0
                    // Clamps the span end to the text length so setSpan is not handed an end past
                    // the text.
                    val endIndex = if (startIndex + replacement.length > spanText.length) spanText.length else startIndex + replacement.length

                    spanText.setSpan(
                        ForegroundColorSpan(itemView.resources.getColor(R.color.colorPrimary, itemView.context.theme)),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                setText(spanText)
            }

            // A reader is any status whose watermark is at or past this message's id. The id must
            // be non-null, or !! throws.
            val readUsers = callback.getReadStatuses().filter {
                it.watermark >= botMessage.id!!
            }.mapNotNull { readStatus ->
                val index = callback.getChatUsers().indexOfFirst { it.id == readStatus.userId }
                if (index > -1) {
                    val user = callback.getChatUsers()[index]
                    ReadUser(user.id ?: -1, user.name ?: "")
                } else {
                    null
                }
            }.toMutableList()

            // Report the message as read when the current user is not among its readers yet
            val userIndex = readUsers.indexOfFirst { it.id == AppState.user.id }
            if (userIndex == -1) {
                // This runs on every bind while the current user is missing from the readers, so a
                // rebind can report the same message again.
                callback.onMessageSeen(botMessage.id!!)
            }
        } else {
            itemView.findViewById<TextView>(R.id.bot_text).text = "Unsupported bot message"
        }
    }
}
