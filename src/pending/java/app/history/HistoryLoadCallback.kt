package app.history

import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.ChannelHistoryResponse

class HistoryLoadCallback(
    private val state: PageState,
    private val liveData: MutableLiveData<List<Message>>
) : j0.d<ChannelHistoryResponse> {
    override fun a(call: j0.b<ChannelHistoryResponse>, response: j0.x<ChannelHistoryResponse>) {
        state.apply {
            // hasMoreNewer is always cleared, whatever the response says. nextCursorNewer keeps
            // its old value.
            hasMoreNewer = false
            hasMore = response.b?.hasMore ?: false
            nextCursor = response.b?.nextCursor ?: ""
        }
        if (!response.a()) {
            b(call, Throwable())
            return
        }
        // The !! throws if messages is missing instead of posting null.
        liveData.postValue(response.b?.messages!!)
    }

    override fun b(call: j0.b<ChannelHistoryResponse>, t: Throwable) {
        liveData.postValue(null)
    }
}
