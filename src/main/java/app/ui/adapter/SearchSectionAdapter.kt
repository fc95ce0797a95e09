/*
 * Shows search results grouped into message, action, user and file sections in one RecyclerView.
 * entries lists the view type of every position. The caller also fills the four typed lists and
 * sets the four offsets, and onBindViewHolder subtracts a section's offset from the position to
 * index that section's list. Section headers share one layout and are told which row type they
 * head. Placeholder rows show a fading loader or the no-results text built from the current query.
 */
package app.ui.adapter

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import app.callback.SearchResultListener
import app.adapter.PlaceholderViewHolder
import app.adapter.SearchResultViewHolder
import app.adapter.SectionHeaderHolder
import android.view.ViewGroup
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import java.util.ArrayList

// View types: 0-3 are the message, action, user and file section headers,
// 4-7 the message, action, user and file rows, 102 the loader, 110 "no results".
class SearchSectionAdapter(val entries: ArrayList<Int>,
                           val users: ArrayList<User>,
                           val actions: ArrayList<Action>,
                           val files: ArrayList<ASFile>,
                           val messages: ArrayList<Message>,
                           val highlights: ArrayList<List<String>>,
                           var query: String,
                           val listener: SearchResultListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The caller sets each offset so that position minus it is the index in that section's list.
     * With a message header at 0 and message rows at 1 and 2, messageOffset is 1, which gives
     * messages[0] and messages[1].
     */
    var messageOffset = 0
    var actionOffset = 0
    var fileOffset = 0
    var userOffset = 0

    override fun getItemCount() = entries.size

    override fun getItemViewType(position: Int) = entries[position]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // a row is the last of its section when a section header follows it
        val isLast = if (position == entries.size - 1) {
            true
        } else {
            // For entries [0, 4, 4, 1, 5], position 2 is last because header 1 follows it, while
            // position 1 is not. A placeholder after a row does not count.
            val nextEntry = entries[position + 1]
            nextEntry == 2 || nextEntry == 3 ||
                    nextEntry == 0 || nextEntry == 1
        }

        when (holder) {
            is SearchResultViewHolder -> {
                when (entries[position]) {
                    4 -> {
                        val message = messages[position - messageOffset]
                        // highlights holds the message highlights first, then the file ones.
                        holder.bindMessage(message, highlights[position - messageOffset],
                                isLast)
                    }
                    5 -> {
                        val action = actions[position - actionOffset]
                        holder.bindAction(action, isLast)
                    }
                    7 -> {
                        val file = files[position - fileOffset]
                        // With two messages and a file row at position 5 whose fileOffset is 5,
                        // this reads highlights[2], the first file highlight.
                        holder.bindFile(file, highlights[messages.size + position - fileOffset], isLast)
                    }
                    6 -> {
                        val user = users[position - userOffset]
                        holder.bindUser(user, isLast)
                    }
                }
            }
            is SectionHeaderHolder -> {
                when (entries[position]) {
                    // Each header type maps to the row type it heads: message 0 to 4, action 1 to
                    // 5, user 2 to 6 and file 3 to 7.
                    0 -> holder.bindSection(4)
                    1 -> holder.bindSection(5)
                    3 -> holder.bindSection(7)
                    2 -> holder.bindSection(6)
                }
            }
            is PlaceholderViewHolder -> {
                when (entries[position]) {
                    // The loader fades in from transparent over 300 milliseconds.
                    102 -> holder.itemView.apply {
                        alpha = 0f
                        animate().alpha(1f).duration = 300
                    }
                    110 ->
                        holder.itemView.findViewById<TextView>(R.id.no_search_result_text).text =
                            holder.itemView.context.getString(R.string.search_no_result, query)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // All four header types share one layout and get the listener. Only 102 and 110 are
            // placeholders; every other type, including an unknown one, becomes a result row.
            0, 1,
            2, 3 -> SectionHeaderHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.search_section_header_view_holder, parent, false), listener)
            102 -> PlaceholderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.loader, parent, false))
            110 -> PlaceholderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.no_search_result_view_holder, parent, false))
            else -> SearchResultViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.search_result_view_holder, parent, false), listener)
        }
}
