package app.viewmodel

import android.util.Base64
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.history.HistoryCallback
import app.history.PageState
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Message

/**
 * targetMessageId is used only until a cursor has been stored.
 */
class HistoryViewModel(channelId: Long, targetMessageId: Long): ViewModel() {
    val state = PageState(channelId, targetMessageId)
    var messageLiveData = MutableLiveData<List<Message>>()

    fun loadHistory() {
        state.apply {
            // Without a stored cursor, the Base64-encoded targetMessageId serves as the initial cursor
            val cursor = when {
                // The newer cursor takes precedence when both are set.
                nextCursorNewer.isNotBlank() -> nextCursorNewer
                nextCursor.isNotBlank() -> nextCursor
                else -> Base64.encodeToString(targetMessageId.toString().toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            }
            // HistoryCallback rewrites both cursors, so the next call continues from this
            // response.
            ASNetwork.channelHistory(channelId, 50, 50, cursor, HistoryCallback(this, messageLiveData))
        }
    }
}
