package app.history

import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.ChannelHistoryResponse

class NewerHistoryCallback(
    private val state: PageState,
    private val liveData: MutableLiveData<List<Message>>
) : j0.d<ChannelHistoryResponse> {
    override fun a(call: j0.b<ChannelHistoryResponse>, response: j0.x<ChannelHistoryResponse>) {
        // Only newer-direction fields change. hasMore and nextCursor keep their values.
        state.apply {
            hasMoreNewer = response.b?.hasMoreNewer ?: false
            nextCursorNewer = response.b?.nextCursorNewer ?: ""
        }
        if (!response.a()) {
            b(call, Throwable())
            return
        }
        // The !! throws if messages is missing. Failure posts null instead.
        liveData.postValue(response.b?.messages!!)
    }

    override fun b(call: j0.b<ChannelHistoryResponse>, t: Throwable) {
        liveData.postValue(null)
    }
}
