/*
 * Handles the result of the create-channel request for NewChannelFragment. On success it hides the
 * loader, adds the returned channel to the dashboard activity's list, pops the form off the back
 * stack and makes the channel list refresh. An unsuccessful response is turned into an error
 * message and routed through onFailure, which hides the loader and shows that message in a
 * snackbar.
 */
package app.ui

import android.view.View
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.response.ChannelCreateResponse
import app.chat.ui.snack
import kotlinx.android.synthetic.main.fragment_new_channel.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateChannelCallback(private val fragment: NewChannelFragment) : Callback<ChannelCreateResponse> {

    override fun onResponse(call: Call<ChannelCreateResponse>, response: Response<ChannelCreateResponse>) {

        if (!response.isSuccessful) {

            var error = fragment.getString(R.string.create_channel_fail)

            try {
                // Expects an error body shaped like {"meta":{"error":"..."}}. A missing body, bad
                // JSON or missing keys all fall back to the generic message.
                error = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
            } catch (e: Exception) {
                // keep the generic message when the error body can't be parsed
            }

            onFailure(call, Throwable(error))
            return
        }

        val loader = fragment.fragment_new_channel_loader
        loader.visibility = View.GONE

        val activity = fragment.activity as DashboardActivity

        // Throws if a successful response has no body or no channel.
        activity.channels.add(response.body()?.channel!!)

        activity.supportFragmentManager.popBackStack()

        // onResume is called directly on the channel list fragment so it redraws with the channel
        // just added.
        activity.supportFragmentManager.fragments.firstOrNull { it is ChannelListFragment }?.onResume()
    }

    override fun onFailure(call: Call<ChannelCreateResponse>, t: Throwable) {

        val loader = fragment.fragment_new_channel_loader
        loader.visibility = View.GONE

        // A detached fragment has no activity, so no snackbar is shown.
        val context = fragment.activity ?: return
        val message = t.message ?: fragment.getString(R.string.create_channel_fail)
        context.snack(message)
    }
}
