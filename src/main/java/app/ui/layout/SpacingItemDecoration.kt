/*
 * Sets horizontal gaps for list items, measured in multiples of spacing.
 */
package app.ui.layout

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        // The first item gets only a wide left gap; with spacing 2 that is 48 px.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left += spacing * 24
            return
        }

        // With a single item, the first branch has already returned, so that item gets no 24×
        // right gap. A null adapter makes the right side null, so this never matches.
        if (parent.getChildAdapterPosition(view) == parent.adapter?.itemCount?.minus(1)) {
            outRect.left += spacing * 8
            outRect.right += spacing * 24
            return
        }

        outRect.left += spacing * 8
    }
}
