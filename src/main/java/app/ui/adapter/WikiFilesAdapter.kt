/*
 * Drives a file list that mixes a breadcrumb row, a header, file rows, group rows and
 * placeholders. entries gives one view type per position, and onCreateViewHolder turns each type
 * into a holder. onBindViewHolder then fills the holder from breadcrumbs or files, depending on
 * the holder's class. File rows come after headerCount leading rows, so files is indexed with that
 * offset.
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
import java.util.Stack

class WikiFilesAdapter(
    val entries: ArrayList<Int>,
    val files: ArrayList<ASFile>,
    val breadcrumbs: Stack<ASFile>,
    private val mode: Int,
    private val listener: FileListener
): androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * This is the offset between adapter positions and files indices, so position 5 shows
     * files[2]. It holds only if exactly three entries come before the first file row.
     */
    val headerCount = 3
    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BreadcrumbViewHolder) {
            holder.showBreadcrumbs(breadcrumbs)
        } else if (holder is FilesHeaderViewHolder) {
            // The header shows the display name of the top of the breadcrumbs stack, so the stack
            // must not be empty and that entry's displayName must not be null.
            holder.setTitle(breadcrumbs.peek().displayName!!)
        } else if (holder is FileViewHolder) {
            holder.bind(files[position-headerCount], true)
        } else if (holder is PlaceholderViewHolder) {
            // Placeholder rows fade from transparent to opaque over 300 ms each time they are
            // bound.
            holder.itemView.alpha = 0f
            holder.itemView.animate()
                .alpha(1f)
                .setDuration(300)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when(viewType) {
            109 -> {
                return FileViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.file_view_holder, parent, false),
                    listener
                )
            }
            106 -> {
                return GroupHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            when(mode) {
                                3 -> R.layout.image_files_view_holder
                                2 -> R.layout.wiki_pages_view_holder
                                else -> R.layout.wiki_files_view_holder
                            }, parent, false),
                    listener
                )
            }
            108 -> {
                return FilesHeaderViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.files_header_view_holder, parent, false),
                    listener
                )
            }
            107 -> {
                return BreadcrumbViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.files_breadcrumbs_view_holder,
                            parent,
                            false
                        ),
                    listener
                )
            }
            110 -> {
                return PlaceholderViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.no_files_view_holder, parent, false),
                )
            }
        }
        // Any view type not matched above gets the loader layout in a PlaceholderViewHolder, which
        // then fades in like the other placeholder.
        return PlaceholderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_loader, parent, false),
        )
    }
}
