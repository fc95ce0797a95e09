/*
 * Reports failed message deletions by showing an error snackbar on the messages fragment's
 * activity; successful responses produce no visible effect.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteMessageCallback(
    val fragment: MessagesFragment
) : Callback<MetaResponse> {

    override fun onResponse(
        call: Call<MetaResponse>,
        response: Response<MetaResponse>
    ) {
        // Non-2xx replies reuse onFailure with a blank Throwable, so both failure paths show the
        // same message.
        if (!response.isSuccessful()) {
            onFailure(call, Throwable())
        }
    }

    override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
        fragment.activity?.snack(fragment.getString(R.string.delete_message_error))
    }
}
