/*
 * Swipe handler for the message list. A left or right swipe reports that row's message to the
 * adapter's listener as action 201 and then redraws the row. Dragging rows is disabled.
 */
package app.ui.layout

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.MessageAdapter

class MessageSwipeCallback(val adapter: MessageAdapter)
    : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT + ItemTouchHelper.LEFT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean { return false }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        val position = viewHolder.adapterPosition
        // Positions at or past the item count are dropped, so the items lookup below stays in
        // range.
        if (position >= adapter.items.size) { return }

        // Hand the swiped message to the listener with action code 201, then redraw the row
        adapter.listener.onMessageAction(
            201,
            adapter.items[position]
        )

        // Rebinding the row brings the swiped view back into place instead of leaving it off
        // screen.
        adapter.notifyItemChanged(position)
    }
}
