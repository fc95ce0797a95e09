/*
 * Handles the reply to a channel-create request. On success it opens ChannelActivity with the
 * returned channel, then dismisses the progress popup after a short delay. On an error status it
 * pulls a message out of the error body and hands it to onFailure. onFailure dismisses the popup
 * and shows a snackbar.
 */
package com.valnenor.android.fragment

import android.content.Intent
import android.widget.PopupWindow
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.network.response.ChannelCreateResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DirectMessageCallback(val fragment: MessagesFragment, val progress: PopupWindow):
        Callback<ChannelCreateResponse> {

    override fun onResponse(call: Call<ChannelCreateResponse>, response: Response<ChannelCreateResponse>) {
        if (response.isSuccessful.not()) {
            var err = fragment.getString(R.string.generic_error)
            try {
                // Expects a body shaped like {"meta":{"error":...}}. A null body or any other
                // shape throws here and leaves the generic error text.
                err = JSONObject(response.errorBody()?.string())
                        .getJSONObject("meta")
                        .getString("error")
            } catch (e: Exception) { }
            onFailure(call, Throwable(err))
            return
        }
        val intent = Intent(fragment.context, ChannelActivity::class.java).apply {
            putExtra("CHANNEL_EXTRA", response.body()?.channel)
        }
        fragment.startActivity(intent)
        // Dismiss the progress popup shortly after the channel is opened
        CoroutineScope(Dispatchers.IO).launch {
            delay(500)
            // A PopupWindow must be dismissed on the main thread, so the IO coroutine switches
            // back before touching it.
            withContext(Dispatchers.Main) {
                progress.dismiss()
            }
        }
    }

    override fun onFailure(call: Call<ChannelCreateResponse>, t: Throwable) {
        progress.dismiss()
        // A detached fragment has no activity, so the message is dropped, but the popup has
        // already been dismissed.
        fragment.activity?.let {
            val err = t.message ?: fragment.getString(R.string.generic_error)
            it.snack(err)
        }
    }
}
