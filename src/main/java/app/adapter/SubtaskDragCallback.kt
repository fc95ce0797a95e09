/*
 * Reorders subtasks by drag: the held row fades to 75% opacity and back on release, while each
 * move updates the adapter's list, reports the new neighbor to its callback and animates the
 * change; swipes do nothing.
 */
package app.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.SubtaskAdapter

class SubtaskDragCallback(dragDirs: Int, swipeDirs: Int) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            val item = viewHolder.itemView
            item.alpha = 1f
            item.animate().alpha(0.75f).setDuration(100)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        val item = viewHolder.itemView
        item.alpha = 0.75f
        item.animate().alpha(1f).setDuration(100)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // The recycler's adapter must be a SubtaskAdapter or this cast throws.
        val adapter = (recyclerView.adapter as SubtaskAdapter)
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition

        // Move the action
        val action = adapter.actions.removeAt(from)
        // Removing then inserting at the target keeps the list size; moving index 0 to 2 in [A, B,
        // C] gives [B, C, A].
        adapter.actions.add(to, action)

        // The new place is reported as the preceding sibling's id, or null at the top; in that
        // example A follows C, so C's id is sent.
        val previousId = if (to == 0) null else adapter.actions[to - 1].id
        adapter.callback.onSubtaskReordered(action.id!!,
            action.parentId!!,
            previousId)

        // Runs after the list change so the adapter's data already matches the animated positions.
        adapter.notifyItemMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}
