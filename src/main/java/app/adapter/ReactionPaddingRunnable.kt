/*
 * Pads the message container after layout so a reactions row wider than the message still fits
 * beside it.
 */
package app.adapter

import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.valnenor.android.R

class ReactionPaddingRunnable(
    private val holder: MessageViewHolder,
    private val pixelSize: Int
): Runnable
{
    // Reads measured widths, so it only gives useful numbers once both views have been measured.
    override fun run() {
        val reactions = holder.itemView.findViewById<LinearLayout>(R.id.message_reactions_layout).measuredWidth
        val message = holder.itemView.findViewById<ConstraintLayout>(R.id.message_container).measuredWidth

        // Bottom padding is zero while the seen-by section is expanded, otherwise 16 scaled
        // pixels.
        val paddingBottom: Int = if (holder.seenByExpanded) 0 else pixelSize * 16
        holder.itemView.findViewById<ConstraintLayout>(R.id.message_container).setPadding(0, pixelSize * 16, 0, paddingBottom)

        if (reactions > message) {
            // Extra right padding is the overflow plus 20 scaled pixels; reactions 300, message
            // 250 and scale 2 give 90.
            val paddingRight = reactions - message + 20 * pixelSize
            holder.itemView.findViewById<ConstraintLayout>(R.id.message_container).setPadding(0, pixelSize * 16, paddingRight, paddingBottom)
        }
    }
}
