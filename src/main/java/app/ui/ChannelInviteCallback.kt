/*
 * Retrofit callback for a channel invite request. A failed response, or a successful one with no
 * users, becomes an error message that is passed to onFailure, which shows it as a snackbar on the
 * owner's activity. A successful response that lists users does nothing further here.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.AddMemberInputCallback
import com.valnenor.android.network.response.ChannelInviteResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelInviteCallback(val owner: AddMemberInputCallback) :
    Callback<ChannelInviteResponse> {
    override fun onResponse(
        call: Call<ChannelInviteResponse>,
        response: Response<ChannelInviteResponse>
    ) {
        // A successful response whose users list is null or empty is treated as an error too.
        if (!response.isSuccessful || response.body()?.users.isNullOrEmpty()) {
            var error = owner.fragment.getString(R.string.channel_invite_error)
            try {
                // Uses the server's meta.error text when the error body parses. Any exception,
                // such as a null body or a missing key, keeps the default string.
                error =
                    JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
            } catch (e: Exception) {
            }
            onFailure(call, Throwable(error))
            return
        }
    }

    override fun onFailure(call: Call<ChannelInviteResponse>, t: Throwable) {
        val activity = owner.fragment.activity
        if (activity != null) {
            val error = t.message ?: owner.fragment.getString(R.string.channel_invite_error)
            activity.snack(error)
        }
    }
}
