package app.history

import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.ChannelHistoryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OlderHistoryCallback(
    private val state: PageState,
    private val liveData: MutableLiveData<List<Message>>
) : Callback<ChannelHistoryResponse> {
    override fun onResponse(call: Call<ChannelHistoryResponse>, response: Response<ChannelHistoryResponse>) {
        // Only older-direction fields change, the cursor only on success. hasMoreNewer and nextCursorNewer
        // stay as they were.
        if (response.isSuccessful) state.apply {
            hasMore = response.body()?.hasMore ?: false
            nextCursor = response.body()?.nextCursor ?: ""
        }
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        // The !! throws if messages is missing.
        liveData.postValue(response.body()?.messages!!)
    }

    override fun onFailure(call: Call<ChannelHistoryResponse>, t: Throwable) {
        // The scroll listener cleared hasMore when it asked; the next scroll asks again
        state.hasMore = true
        liveData.postValue(null)
    }
}
