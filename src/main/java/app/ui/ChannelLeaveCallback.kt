/*
 * Handles the server's reply to leaving a channel. On an unsuccessful reply, the error text is
 * taken from the body's meta.error field when present, otherwise from a default string. That text
 * then goes to onFailure for a snackbar. Every path ends by reloading the owner's channel list.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.response.MetaResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelLeaveCallback(private val owner: ChannelListFragment) :
    Callback<MetaResponse> {
    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        if (!response.isSuccessful) {
            // Get latest error
            var error = owner.getString(R.string.leave_channel_error)
            try {
                // A missing body, invalid JSON or a missing field throws here, and the catch keeps
                // the default message.
                val json = JSONObject(response.errorBody()?.string())
                error = json.getJSONObject("meta").getString("error")
            } catch (e: Exception) {
            }

            onFailure(call, Throwable(error))
            return
        }

        ChannelListFragment.reloadChannels(owner)
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        owner.activity?.apply {
            // A transport failure with no message falls back to the default leave error text.
            this.snack(t.message ?: owner.getString(R.string.leave_channel_error))
        }

        ChannelListFragment.reloadChannels(owner)
    }
}
