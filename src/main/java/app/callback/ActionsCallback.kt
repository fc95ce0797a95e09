/*
 * Declares the callbacks through which action screens report deletes, edits, moves, reorders,
 * creation, added subtasks, status changes and moves to another channel, leaving all handling to
 * the implementer.
 */
package app.callback

import com.valnenor.android.network.model.Action

/**
 * Ids are Long, but onStatusChanged takes an Int and onSubtaskReordered allows a null afterId.
 */
interface ActionsCallback {
    fun onActionDeleteChosen(actionId: Long, parentId: Long)
    fun onActionEdited(action: Action)
    fun onMoveSubtaskChosen(actionId: Long)
    fun onMoveToTopLevelChosen(actionId: Long)
    fun onActionSettingsRequested(action: Action)
    fun onActionEditChosen(action: Action)
    /**
     * afterId is the only nullable parameter here; its null meaning is left to the implementer.
     */
    fun onSubtaskReordered(subtaskId: Long, parentId: Long, afterId: Long?)
    fun onActionCreated(action: Action)
    fun onSubtaskMoved(subtaskId: Long, newParentId: Long)
    fun onMoveActionChosen(actionId: Long)
    fun onSubtaskAdded(parentId: Long, name: String)
    fun onStatusChanged(actionId: Long, status: Int)
    fun onActionMovedToChannel(actionId: Long, channelId: Long)
}
