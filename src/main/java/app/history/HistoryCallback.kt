/*
 * Finishes a channel history request: a successful response copies both directions' paging flags
 * and cursors into the shared PageState, then posts its messages to the LiveData that observers
 * watch. Non-success responses and transport failures both post null and leave PageState as it
 * was.
 */
package app.history

import androidx.lifecycle.MutableLiveData
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.response.ChannelHistoryResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryCallback(
    private val state: PageState,
    private val liveData: MutableLiveData<List<Message>>
) : Callback<ChannelHistoryResponse> {
    override fun onResponse(call: Call<ChannelHistoryResponse>, response: Response<ChannelHistoryResponse>) {
        // Paging fields change only with a successful response; a failure keeps the cursors it had.
        if (response.isSuccessful) state.apply {
            hasMore = response.body()?.hasMore ?: false
            hasMoreNewer = response.body()?.hasMoreNewer ?: false
            nextCursor = response.body()?.nextCursor ?: ""
            nextCursorNewer = response.body()?.nextCursorNewer ?: ""
        }
        // Failure goes through onFailure, so observers get null.
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        // A successful response that has no body also posts null here.
        liveData.postValue(response.body()?.messages)
    }

    override fun onFailure(call: Call<ChannelHistoryResponse>, t: Throwable) {
        liveData.postValue(null)
    }
}
