/*
 * Renders a folder path as clickable text crumbs in a horizontal scroller, and each crumb reports
 * its own folder to the file listener when tapped.
 */
package app.adapter

import android.content.res.ColorStateList
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.FileListener
import com.valnenor.android.R
import com.valnenor.android.network.model.ASFile
import kotlin.math.roundToInt

class BreadcrumbViewHolder(view: View, val callback: FileListener): RecyclerView.ViewHolder(view)
{
    val pixelSize = itemView.context.resources.displayMetrics.density.roundToInt()

    /**
     * Clears the container first, so repeated calls replace the row instead of stacking crumbs; an
     * empty list leaves it empty.
     */
    fun showBreadcrumbs(breadcrumbs: List<ASFile>) {
        itemView.findViewById<LinearLayout>(R.id.breadcrumbs_container).removeAllViews()

        for (i in breadcrumbs.indices) {
            val crumb = TextView(itemView.context)
            crumb.isClickable = true
            crumb.setTextColor(itemView.context.resources.getColor(R.color.colorPrimary, itemView.context.theme))
            crumb.textSize = 16f
            crumb.maxLines = 1
            crumb.text = breadcrumbs[i].displayName
            crumb.setPadding(8 * pixelSize, 0, 0, 0)

            // Every crumb but the last gets a tinted right chevron after its primary-colored text,
            // and the last, the current folder, switches to the default text color; with three
            // crumbs, indices 0 and 1 get chevrons.
            if (i < breadcrumbs.size - 1) {
                crumb.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0)
                val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
                val colors = intArrayOf(itemView.context.resources.getColor(R.color.default_icon_color, itemView.context.theme))
                crumb.compoundDrawableTintList = ColorStateList(states, colors)
                crumb.compoundDrawablePadding = 8 * pixelSize
            } else {
                crumb.setTextColor(itemView.context.resources.getColor(R.color.default_text_color, itemView.context.theme))
            }

            // The lambda captures this iteration's i, so each crumb reports the folder it
            // displays.
            crumb.setOnClickListener({callback.onBreadcrumbClicked(breadcrumbs[i])})
            itemView.findViewById<LinearLayout>(R.id.breadcrumbs_container).addView(crumb)
        }

        // Scrolls to the right end so the deepest crumb is the one in view when the path is wider
        // than the scroller.
        itemView.findViewById<HorizontalScrollView>(R.id.breadcrumbs_scrollview).fullScroll(HorizontalScrollView.FOCUS_RIGHT)
    }
}
