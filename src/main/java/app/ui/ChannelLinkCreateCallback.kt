/*
 * Handles the result of a request that creates a channel's public link. On success it hides the
 * loader, shows the returned URL with its copy and delete controls, and hides the create button.
 * Any failure, HTTP or network, ends in onFailure, which hides the loader and shows a snackbar.
 * The new listeners get this callback as owner, so they use its index scheme.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.network.response.ChannelCreateResponse
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import app.chat.ui.snack
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ChannelLinkCreateCallback(val channelSettingsFragment: ChannelSettingsFragment) : Callback<ChannelCreateResponse> {
    override fun onResponse(call: Call<ChannelCreateResponse>, response: Response<ChannelCreateResponse>) {
        if (!response.isSuccessful) {
            var errorMessage = channelSettingsFragment.getString(R.string.generic_error)
            try {
                // The error body is parsed as JSON to read meta.error. A missing body, invalid
                // JSON or a missing key throws here and leaves the generic_error text.
                val jsonObject = JSONObject(response.errorBody()?.string())
                errorMessage = jsonObject.getJSONObject("meta").getString("error")
            } catch (ignored: Exception) {}

            // Failures go through onFailure, so hiding the loader and showing the snackbar happen in one
            // place.
            onFailure(call, Throwable(errorMessage))
            return
        }

        channelSettingsFragment.showLoader(false)

        val channelLinkView = channelSettingsFragment.requireView().findViewById<TextView>(R.id.channel_settings_link)
        channelLinkView.visibility = View.VISIBLE
        // If the body or its channel is null, the text is set to null.
        channelSettingsFragment.requireView()
                .findViewById<TextView>(R.id.channel_settings_link).text = response.body()?.channel?.publicUrl

        val copyImage = channelSettingsFragment.requireView().findViewById<ImageView>(R.id.channel_settings_copy)
        copyImage.visibility = View.VISIBLE
        // With this callback as owner, index 0 maps to copy in ChannelLinkClickListener.
        channelSettingsFragment.requireView()
                .findViewById<ImageView>(R.id.channel_settings_copy).setOnClickListener(ChannelLinkClickListener(0, this))

        val createButton = channelSettingsFragment.requireView().findViewById<MaterialButton>(R.id.channel_settings_link_create_button)
        // GONE, rather than INVISIBLE, also removes the create button from the layout.
        createButton.visibility = View.GONE

        val deleteButton = channelSettingsFragment.requireView().findViewById<MaterialButton>(R.id.channel_settings_link_delete_button)
        deleteButton.visibility = View.VISIBLE
        // With this callback as owner, index 1 maps to delete.
        channelSettingsFragment.requireView()
                .findViewById<MaterialButton>(R.id.channel_settings_link_delete_button).setOnClickListener(ChannelLinkClickListener(1, this))
    }

    override fun onFailure(call: Call<ChannelCreateResponse>, throwable: Throwable) {
        channelSettingsFragment.showLoader(false)
        // The message carries the parsed server error passed from onResponse. A null message falls
        // back to generic_error.
        channelSettingsFragment.activity?.snack(throwable.message ?: channelSettingsFragment.getString(R.string.generic_error))
    }
}
