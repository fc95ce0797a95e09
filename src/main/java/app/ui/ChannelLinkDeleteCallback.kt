/*
 * On a successful reply, switches the channel settings screen from showing a public link to
 * offering to create one: the link text, copy icon and delete button are hidden and the create
 * button is shown and wired to createPublicLink. An error reply has its message read from
 * meta.error in the JSON error body and is handed to onFailure, which hides the loader and shows a
 * snackbar.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.network.response.ChannelCreateResponse
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelLinkDeleteCallback(
    val fragment: ChannelSettingsFragment
) : Callback<ChannelCreateResponse> {

    override fun onResponse(
        call: Call<ChannelCreateResponse>,
        response: Response<ChannelCreateResponse>
    ) {
        if (!response.isSuccessful()) {
            var error = fragment.getString(R.string.generic_error)
            try {
                error = JSONObject(response.errorBody()?.string())
                    .getJSONObject("meta")
                    .getString("error")
            } catch (ex: Exception) {
                // Unable to parse the error, we keep the default error prompt
            }
            // Error replies reuse onFailure so the loader and snackbar are handled in one place;
            // the return keeps the success steps from running.
            onFailure(call, Throwable(error))
            return
        }

        fragment.showLoader(false)
        fragment.requireView().findViewById<TextView>(R.id.channel_settings_link).visibility = View.GONE
        fragment.requireView().findViewById<ImageView>(R.id.channel_settings_copy).visibility = View.GONE
        val deleteButton = fragment.requireView().findViewById<MaterialButton>(R.id.channel_settings_link_delete_button)
        deleteButton.visibility = View.GONE

        val createButton = fragment.requireView().findViewById<MaterialButton>(R.id.channel_settings_link_create_button)
        createButton.visibility = View.VISIBLE

        // A new listener is set on every successful reply, replacing any earlier one on this
        // button.
        fragment.requireView().findViewById<MaterialButton>(R.id.channel_settings_link_create_button)
            .setOnClickListener {
                fragment.createPublicLink()
            }
    }

    override fun onFailure(call: Call<ChannelCreateResponse>, t: Throwable) {
        fragment.showLoader(false)
        // A null activity means no snackbar is shown; a null message falls back to generic_error.
        fragment.activity?.snack(t.message ?: fragment.getString(R.string.generic_error))
    }
}
