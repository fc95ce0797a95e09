/*
 * Shows one search scope's results in a RecyclerView, with loader and "no results" rows mixed in.
 * entries gives each position's view type, and onCreateViewHolder picks a layout from it.
 * onBindViewHolder reads results at that same position, so the two lists must line up position by
 * position. The current scope string decides which bind method a result row gets, and query fills
 * the no-results text; both are read at bind time.
 */
package app.ui.adapter

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import app.callback.SearchResultListener
import app.adapter.PlaceholderViewHolder
import app.adapter.SearchResultViewHolder
import com.valnenor.android.R
import com.valnenor.android.network.model.SearchResult
import android.widget.TextView
import android.view.ViewGroup
import java.util.ArrayList

class SearchResultAdapter(
    val entries: ArrayList<Int>,
    val results: ArrayList<SearchResult>,
    var query: String, var scope: String,
    val listener: SearchResultListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = entries.size

    /**
     * The stored entry is itself the view type, so 102 and 110 get placeholder layouts and any
     * other value gets a result row.
     */
    override fun getItemViewType(position: Int) = entries[position]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is SearchResultViewHolder) {
            // 110 is the "no results" row; any other placeholder row fades in
            when (entries[position]) {
                110 -> {
                    holder.itemView.findViewById<TextView>(R.id.no_search_result_text).text =
                        holder.itemView.context.getString(R.string.search_no_result, query)
                }
                else -> holder.itemView.apply {
                    alpha = 0f
                    animate().alpha(1f).duration = 300
                }
            }
            // Placeholder rows return here, so results is never read at their positions.
            return
        }

        val isLast = position == entries.size - 1
        // The result field matching the scope must be non-null, or the !! throws a
        // NullPointerException. A scope other than these four leaves the row as it was.
        when (scope) {
            "message" ->
                holder.bindMessage(results[position].message!!, results[position].highlighted, isLast)
            "user" ->
                holder.bindUser(results[position].user!!, isLast)
            "file" ->
                holder.bindFile(results[position].file!!, results[position].highlighted, isLast)
            "action" ->
                holder.bindAction(results[position].action!!, isLast)
        }
    }

    // 102: loader row, 110: "no results" row, anything else: a search result
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            102 -> PlaceholderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.loader, parent, false))
            110 -> PlaceholderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.no_search_result_view_holder, parent, false))
            else -> SearchResultViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.search_result_view_holder, parent, false), listener)
        }
}
