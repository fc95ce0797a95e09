/*
 * Handles the notification setup request. A non-successful HTTP response is passed to onFailure,
 * which shows a snackbar if an activity was supplied. A successful response does nothing.
 */
package app.chat.ui

import android.app.Activity
import com.valnenor.android.R
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationSetupCallback(private val activity: Activity?): Callback<MetaResponse> {
    override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
        }
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        activity?.let {
            it.snack(it.getString(R.string.notifications_setup_fail))
        }
    }
}
