/*
 * Sets the message container's padding from measured widths, so it must run after the views are
 * measured. It widens the end padding when the reactions row is wider than the container.
 */
package app.adapter

import androidx.constraintlayout.widget.ConstraintLayout
import android.widget.LinearLayout
import com.valnenor.android.R

class PaddingRunnable(val holder: UserMessageViewHolder, val padding: Int): Runnable {
    override fun run() {
        val reactionsWidth = holder.itemView.findViewById<LinearLayout>(R.id.message_reactions_layout)
            .measuredWidth
        val containerWidth = holder.itemView.findViewById<ConstraintLayout>(R.id.message_container)
            .measuredWidth
        // Top padding is padding*16, so a padding of 2 gives 32. Bottom padding matches it unless
        // the message has image content, which gets 0.
        val paddingBottom = if (holder.hasImageContent) 0 else padding * 16
        holder.itemView.findViewById<ConstraintLayout>(R.id.message_container)
            .setPadding(0, padding * 16, 0, paddingBottom)
        if (reactionsWidth > containerWidth) {
            // The end padding is the overflow plus padding*20. For example, reactions 300,
            // container 250 and padding 2 give 50 + 40 = 90.
            val paddingEnd = reactionsWidth - containerWidth + padding * 20
            holder.itemView.findViewById<ConstraintLayout>(R.id.message_container)
                .setPadding(0, padding * 16, paddingEnd, paddingBottom)
        }
    }
}
