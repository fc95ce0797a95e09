/*
 * Renders a file browser list whose row kinds come from entries. 106 inflates the all-files group
 * row, 107 the breadcrumb trail, 108 the folder header, 109 a file and 110 the no-files message;
 * any other value gives the list loader. Breadcrumb and header rows read the breadcrumbs stack,
 * whose top supplies the header title and the path check. File rows read files offset by
 * headerCount.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.adapter.BreadcrumbViewHolder
import app.adapter.FileViewHolder
import app.adapter.FilesHeaderViewHolder
import app.adapter.GroupHolder
import app.adapter.PlaceholderViewHolder
import app.callback.FileListener

import com.valnenor.android.R
import com.valnenor.android.network.model.ASFile

import java.util.ArrayList
import java.util.Stack

class FilesAdapter(
        val entries : ArrayList<Int>, //GROUP TYPES AND ENTRY
        val files : ArrayList<ASFile>,
        val breadcrumbs : Stack<ASFile>,
        val atRoot : Boolean,
        val listener: FileListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This assumes exactly three rows come before the first file, so position 3 reads files[0]; a
     * different number of leading entries shifts every file row.
     */
    val headerCount = 3

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            106 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.all_files_view_holder, parent, false)
                GroupHolder(view, listener)

            }

            107 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.files_breadcrumbs_view_holder, parent, false)
                BreadcrumbViewHolder(view, listener)
            }

            108 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.files_header_view_holder, parent, false)
                FilesHeaderViewHolder(view, listener)
            }

            109 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.file_view_holder, parent, false)
                FileViewHolder(view, listener)
            }

            110 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.no_files_view_holder, parent, false)
                PlaceholderViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_loader, parent, false)
                PlaceholderViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is BreadcrumbViewHolder){

            holder.showBreadcrumbs(breadcrumbs)
        } else if (holder is FilesHeaderViewHolder){

            // Throws if breadcrumbs is empty or the top folder has no displayName.
            holder.setTitle(breadcrumbs.peek().displayName!!)
        } else if (holder is FileViewHolder) {

            val file = files[position-headerCount]
            // The flag is true at root or when the top breadcrumb has an empty path. When atRoot
            // is true the check short-circuits, so peek is not called on an empty stack.
            holder.bind(file, atRoot || breadcrumbs.peek().path == "")
        }
        else if (holder is PlaceholderViewHolder) {
            // The no-files and loader rows are both PlaceholderViewHolder, so each fades from
            // transparent to opaque over 300 ms every time it is bound.
            holder.itemView.alpha = 0f
            holder.itemView.animate().alpha(1f).setDuration(300)
        }
    }
}
