package app.ui

import app.chat.ui.showSnackbar
import com.valnenor.android.R
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.response.MetaResponse

class ChannelCloseCallback(private val host: ChannelListFragment): j0.d<MetaResponse> {
    override fun a(call: j0.b<MetaResponse>, response: j0.x<MetaResponse>) {
        // When response.a() is false, the response takes the same path as a failed call, so both
        // show the error and reload.
        if (!response.a()) {
            b(call, Throwable())
            return
        }
        ChannelListFragment.reloadChannels(host)
    }

    override fun b(call: j0.b<MetaResponse>, t: Throwable) {
        // activity is null once the fragment is detached. The snackbar is skipped then, but the
        // reload still runs.
        if (host.activity != null)
            showSnackbar(host.activity!!, host.getString(R.string.channel_close_error))
        ChannelListFragment.reloadChannels(host)
    }
}
