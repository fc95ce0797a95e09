/*
 * Sets the files header title and wires its back icon to ask the file listener to move up one
 * folder.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.FileListener
import com.valnenor.android.R

class FilesHeaderViewHolder(view: View, val callback: FileListener): RecyclerView.ViewHolder(view) {
    fun setTitle(title: String) {
        itemView.findViewById<TextView>(R.id.files_header_title).text = title

        // Each call replaces the previous click listener, so rebinding never stacks handlers.
        itemView.findViewById<ImageView>(R.id.files_header_back).setOnClickListener({ callback.onFolderUpRequested() })
    }
}
