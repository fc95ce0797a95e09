/*
 * Finishes a request for the most recent page of channel history. On success it updates only the
 * older-direction paging fields in PageState and posts the messages; otherwise it posts null.
 */
package app.history

import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.ChannelHistoryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LatestHistoryCallback(
    private val state: PageState,
    private val liveData: MutableLiveData<List<Message>>
) : Callback<ChannelHistoryResponse> {
    override fun onResponse(call: Call<ChannelHistoryResponse>, response: Response<ChannelHistoryResponse>) {
        if (response.isSuccessful) state.apply {
            // On success hasMoreNewer is always cleared, whatever the response says.
            // nextCursorNewer keeps its old value.
            hasMoreNewer = false
            // A missing body or field counts as no older page and a blank cursor, which
            // HistoryViewModel treats as no stored cursor.
            hasMore = response.body()?.hasMore ?: false
            nextCursor = response.body()?.nextCursor ?: ""
        }
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        liveData.postValue(response.body()?.messages!!)
    }

    override fun onFailure(call: Call<ChannelHistoryResponse>, t: Throwable) {
        liveData.postValue(null)
    }
}
