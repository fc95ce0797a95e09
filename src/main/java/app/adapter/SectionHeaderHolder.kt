/*
 * Binds a search-results section header from a section value by setting its icon, its title and a
 * show-all button. bindSection picks an icon, a title string and a SectionClickListener index for
 * each of values 4 to 7. The listener's onClick maps that index back to a section value and hands
 * it to the holder's SearchResultListener through onShowAllClicked, so each header reports the
 * same value it was bound with.
 */
package app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.SearchResultListener
import com.valnenor.android.R
import com.google.android.material.button.MaterialButton

class SectionHeaderHolder(view: View, val callback: SearchResultListener) :
    RecyclerView.ViewHolder(view) {
    /**
     * Only values 4 to 7 are handled. Any other value changes nothing, so the header keeps
     * whatever an earlier bind set on these views.
     */
    fun bindSection(value: Int) {
        when (value) {
            // Messages section: message icon, messages title and listener index 3, which onClick
            // turns back into 4.
            4 -> {
                // The drawable is loaded through the ImageView's own resources, while the theme
                // comes from itemView's context.
                itemView.findViewById<ImageView>(R.id.search_section_header_icon).apply {
                    setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_message,
                            itemView.context.theme
                        )
                    )
                }
                itemView.findViewById<TextView>(R.id.search_section_header_title)
                    .text = itemView.context.getString(R.string.messages_header)
                // Each bind sets a new listener, replacing the old one, so a recycled header
                // reports only its latest section.
                itemView.findViewById<MaterialButton>(R.id.search_section_header_show_all)
                    .setOnClickListener(SectionClickListener(3, this))
            }
            // Actions section: listener index 0, which maps back to 5.
            5 -> {
                itemView.findViewById<ImageView>(R.id.search_section_header_icon).apply {
                    setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_action,
                            itemView.context.theme
                        )
                    )
                }
                itemView.findViewById<TextView>(R.id.search_section_header_title)
                    .text = itemView.context.getString(R.string.actions_header)
                itemView.findViewById<MaterialButton>(R.id.search_section_header_show_all)
                    .setOnClickListener(SectionClickListener(0, this))
            }
            // Users section: listener index 1, which maps back to 6.
            6 -> {
                itemView.findViewById<ImageView>(R.id.search_section_header_icon).apply {
                    setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_user,
                            itemView.context.theme
                        )
                    )
                }
                itemView.findViewById<TextView>(R.id.search_section_header_title)
                    .text = itemView.context.getString(R.string.users_label)
                itemView.findViewById<MaterialButton>(R.id.search_section_header_show_all)
                    .setOnClickListener(SectionClickListener(1, this))
            }
            // Files section: listener index 2, which maps back to 7.
            7 -> {
                itemView.findViewById<ImageView>(R.id.search_section_header_icon).apply {
                    setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_file,
                            itemView.context.theme
                        )
                    )
                }
                itemView.findViewById<TextView>(R.id.search_section_header_title)
                    .text = itemView.context.getString(R.string.files_header)
                itemView.findViewById<MaterialButton>(R.id.search_section_header_show_all)
                    .setOnClickListener(SectionClickListener(2, this))
            }
        }
    }

    // Each header's "show all" button reports its own section type
    class SectionClickListener(
        val position: Int,
        val holder: SectionHeaderHolder
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Turns the listener index into a section value: 0 to 5, 1 to 6, 2 to 7 and 3 to 4.
            // Any other index sends nothing.
            when (position) {
                0 -> {
                    holder.callback.onShowAllClicked(5)
                }
                1 -> {
                    holder.callback.onShowAllClicked(6)
                }
                2 -> {
                    holder.callback.onShowAllClicked(7)
                }
                3 -> {
                    holder.callback.onShowAllClicked(4)
                }
            }
        }
    }
}
