package app.history

import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.ChannelHistoryResponse

class HistoryCallback(
    private val state: PageState,
    private val liveData: MutableLiveData<List<Message>>
) : j0.d<ChannelHistoryResponse> {
    override fun a(call: j0.b<ChannelHistoryResponse>, response: j0.x<ChannelHistoryResponse>) {
        // Paging fields are set before the success check, so they change even when the failure
        // path runs. A missing body gives false and empty.
        state.apply {
            hasMore = response.b?.hasMore ?: false
            hasMoreNewer = response.b?.hasMoreNewer ?: false
            nextCursor = response.b?.nextCursor ?: ""
            nextCursorNewer = response.b?.nextCursorNewer ?: ""
        }
        // Failure goes through b, so observers get null.
        if (!response.a()) {
            b(call, Throwable())
            return
        }
        // messages may be null here and is posted as is.
        liveData.postValue(response.b?.messages)
    }

    override fun b(call: j0.b<ChannelHistoryResponse>, t: Throwable) {
        liveData.postValue(null)
    }
}
