package app.callback

import com.valnenor.android.network.model.Action

/**
 * Ids are Long, but onCountUpdated takes an Int and onTimeUpdated allows a null count.
 */
interface MessageActions {
    fun onRangeChanged(id: Long, start: Long)
    fun onActionSelected(action: Action)
    fun onItemRemoved(id: Long)
    fun onItemPinned(id: Long)
    fun onActionStarted(action: Action)
    fun onActionCancelled(action: Action)
    fun onTimeUpdated(id: Long, index: Long, count: Long?)
    fun onActionCompleted(action: Action)
    fun onRangeRemoved(id: Long, index: Long)
    fun onItemOpened(id: Long)
    fun onTextUpdated(id: Long, index: String)
    fun onCountUpdated(id: Long, index: Int)
    fun onIdRangeUpdated(id: Long, index: Long)
}
