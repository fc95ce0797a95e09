package app.chat.ui

import android.webkit.URLUtil
import com.valnenor.android.network.model.User
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object MarkdownParser {
    fun parseActionLinks(message: String): List<Pair<String, String>> {
        val links = mutableListOf<Pair<String, String>>()
        val markdownLinkRegex = "(\\[(.*?)\\])?\\((.*?)\\)".toRegex()
        markdownLinkRegex.findAll(message).forEach {
            if (it.value.contains("action://")) {
                val name = it.value.substringBefore("(", it.value).replace("[", "").replace("]", "")
                val id = it.value.substringAfter("]", it.value).replace("(action://", "").replace(")", "")
                if (id.toLongOrNull() != null) {
                    links.add(name to id)
                }
            }
        }
        return links
    }

    fun parseUserMentions(message: String): List<User> {
        val links = mutableListOf<User>()
        val markdownLinkRegex = "(\\[(.*?)\\])?\\((.*?)\\)".toRegex()
        markdownLinkRegex.findAll(message).forEach {
            if (it.value.contains("user://")) {
                val name = it.value.substringBefore("(", it.value).replace("[", "").replace("]", "")
                var id = it.value.substringAfter("]", it.value).replace("(user://", "").replace(")", "")
                // A mention of "all" maps to a reserved user id
                if (id.lowercase(Locale.getDefault()) == "all") {
                    id = "-9001"
                }
                if (id.toLongOrNull() != null) {
                    links.add(User(id.toLong(), name))
                }
            }
        }
        return links
    }

    fun isImageUrl(text: String): Boolean {
        // The check is case-sensitive, so ".JPG" or a query after the extension is not an image.
        return URLUtil.isValidUrl(text) && (text.endsWith(".jpg") || text.endsWith(".png") || text.endsWith(".gif"))
    }

    fun replaceTimestamps(markdownString: String): String {
        val markdownLinkRegex = "(\\[(.*?)\\])?\\((.*?)\\)".toRegex()
        var mutableMarkdownString = markdownString
        markdownLinkRegex.findAll(markdownString).filter { it.value.contains("://") }.forEach {
            var name = it.value.substringBefore("(", it.value).replace("[", "").replace("]", "")
            if (it.value.contains("timestamp://")) {
                // Timestamps are given in seconds, after the optional label; a value that is not a
                // number leaves the link as written
                val seconds = it.value.substringAfter("(timestamp://").replace(")", "").toLongOrNull() ?: return@forEach
                val cal = Calendar.getInstance()
                // For example, 1700000000 s becomes 1700000000000 ms, formatted in the device's
                // default zone.
                cal.timeInMillis = seconds * 1000L
                name = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(cal.time)
            }
            // Every link is replaced, so links that are not timestamps shrink to their trimmed
            // name. Text in round brackets that is not a "scheme://" link, like "(x)", stays.
            mutableMarkdownString = mutableMarkdownString.replace(it.value, name.trim(), false)
        }
        return mutableMarkdownString
    }
}
