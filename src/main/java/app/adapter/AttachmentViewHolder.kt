/*
 * Holds an attachment row with its chat listener, popup click handler and an integer pixel scale.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.ChatListener
import kotlin.math.roundToInt

class AttachmentViewHolder(
    view: View,
    @JvmField val callback: ChatListener,
    @JvmField val popupListener: View.OnClickListener
): RecyclerView.ViewHolder(view)
{
    /**
     * Display density rounded to a whole multiplier; density 2.625 gives 3.
     */
    val pixelSize = itemView.context.resources.displayMetrics.density.roundToInt()
}
