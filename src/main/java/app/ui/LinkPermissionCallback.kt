/*
 * Handles the server's reply after the link permission switch in ChannelSettingsFragment is
 * changed. A success only hides the loader. An error status becomes a Throwable holding the
 * server's meta.error text, or the generic error text, and goes to onFailure. onFailure sets the
 * switch back to the channel's stored value, hides the loader and shows a snackbar.
 */
package app.ui

import android.widget.Switch
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.network.response.ChannelCreateResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LinkPermissionCallback(private val fragment: ChannelSettingsFragment): Callback<ChannelCreateResponse> {
    override fun onResponse(call: Call<ChannelCreateResponse>, response: Response<ChannelCreateResponse>) {
        if (!response.isSuccessful) {
            var error = fragment.getString(R.string.generic_error)
            // Prefer the server's error message when the body carries one
            try {
                val res = response.errorBody()?.string()
                error = JSONObject(res).getJSONObject("meta").getString("error")
            } catch (e: Exception) {}

            onFailure(call, Throwable(error))
        } else {
            fragment.showLoader(false)
        }
    }

    override fun onFailure(call: Call<ChannelCreateResponse>, t: Throwable) {
        val switch = fragment.requireView().findViewById<Switch>(R.id.channel_settings_link_permission_switch)
        // Setting the switch back keeps it matching the channel after a failed request, and a null
        // requireJoinApproval shows as off.
        switch.isChecked = fragment.getChannel().requireJoinApproval == true
        fragment.showLoader(false)
        val activity = fragment.activity
        if (activity != null) {
            activity.snack(t.message ?: fragment.getString(R.string.generic_error))
        }
    }
}
