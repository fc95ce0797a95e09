/*
 * Handles the server's reply to a channel delete request. A reply that is not successful goes
 * through onFailure, which shows an error snackbar when the fragment has an activity. Every
 * outcome ends by reloading the owner's channel list.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelDeleteCallback(private val owner: ChannelListFragment) :
    Callback<MetaResponse> {
    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        if (!response.isSuccessful) {
            // The empty Throwable carries no message, so the snackbar always uses the fixed delete
            // error text.
            onFailure(call, Throwable())
            return
        }

        ChannelListFragment.reloadChannels(owner)
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        // This is skipped when the fragment has no activity; the reload below still runs.
        owner.activity?.apply {
            this.snack(owner.getString(R.string.channel_delete_error))
        }

        ChannelListFragment.reloadChannels(owner)
    }
}
