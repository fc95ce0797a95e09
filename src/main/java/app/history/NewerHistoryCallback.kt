package app.history

import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.ChannelHistoryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewerHistoryCallback(
    private val state: PageState,
    private val liveData: MutableLiveData<List<Message>>
) : Callback<ChannelHistoryResponse> {
    override fun onResponse(call: Call<ChannelHistoryResponse>, response: Response<ChannelHistoryResponse>) {
        // Only newer-direction fields change, the cursor only on success. hasMore and nextCursor keep
        // their values.
        if (response.isSuccessful) state.apply {
            hasMoreNewer = response.body()?.hasMoreNewer ?: false
            nextCursorNewer = response.body()?.nextCursorNewer ?: ""
        }
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        // The !! throws if messages is missing. Failure posts null instead.
        liveData.postValue(response.body()?.messages!!)
    }

    override fun onFailure(call: Call<ChannelHistoryResponse>, t: Throwable) {
        // The scroll listener cleared hasMoreNewer when it asked; the next scroll asks again
        state.hasMoreNewer = true
        liveData.postValue(null)
    }
}
