package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelCloseCallback(private val host: ChannelListFragment): Callback<MetaResponse> {
    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        // When response.isSuccessful is false, the response takes the same path as a failed call, so both
        // show the error and reload.
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }
        ChannelListFragment.reloadChannels(host)
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        // activity is null once the fragment is detached. The snackbar is skipped then, but the
        // reload still runs.
        if (host.activity != null)
            host.activity!!.snack(host.getString(R.string.channel_close_error))
        ChannelListFragment.reloadChannels(host)
    }
}
