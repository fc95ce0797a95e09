/*
 * Reports failures of a request to join a public channel; a successful response does nothing here.
 * An error response becomes a message, preferably the server's meta.error text. That message goes
 * through onFailure, which shows it in a snackbar and enables the join button again.
 */
package app.ui.listener

import android.widget.Button
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.network.response.MetaResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JoinChannelCallback(private val activity: ChannelActivity): Callback<MetaResponse> {

    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        if (!response.isSuccessful) {
            var message = activity.getString(R.string.public_channel_join_error)
            try {
                // Expects an error body shaped like {"meta":{"error":"..."}}; a missing body or
                // any other shape leaves the generic message.
                message = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
            } catch (ex: Exception) {
                // Keep the generic message when the error body can't be read
            }
            onFailure(call, Throwable(message))
        }
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        val message = t.message ?: activity.getString(R.string.public_channel_join_error)
        activity.snack(message)
        val button = activity.findViewById<Button>(R.id.join_channel_button)
        button.isEnabled = true
    }
}
