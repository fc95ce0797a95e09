/*
 * Handles the channel list response for MoveActionBottomSheet. On success it hides the loader,
 * builds a ChannelSuggestionAdapter over the returned channels, and wires the filter field and the
 * RecyclerView to that adapter. Every error path ends in onFailure, which hides the loader and
 * shows a snack.
 */
package app.ui

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.snack
import app.ui.adapter.ChannelSuggestionAdapter
import com.valnenor.android.R
import com.valnenor.android.fragment.MoveActionPopulateListCallback
import com.valnenor.android.network.response.ChannelListResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelListCallback(private val fragment: MoveActionBottomSheet) : Callback<ChannelListResponse> {

    override fun onResponse(call: Call<ChannelListResponse>, response: Response<ChannelListResponse>) {
        if (!response.isSuccessful) {
            val message = try {
                // Reads meta.error from the JSON error body. A missing body becomes an empty
                // string whose parse throws, so the generic channel-list message is used, as it is
                // for any malformed body.
                JSONObject(response.errorBody()?.string() ?: "").getJSONObject("meta").getString("error")
            } catch (e: Exception) {
                this.fragment.getString(R.string.channel_list_error)
            }
            this.onFailure(call, Throwable(message))
            return
        }

        fragment.requireView().findViewById<View>(R.id.fragment_move_action_loader).visibility = View.GONE
        // A successful response without a body throws here.
        val channels = response.body()?.channels!!

        val populateListLocalCallback = MoveActionPopulateListCallback(fragment)

        val adapter = ChannelSuggestionAdapter(channels, this.fragment, populateListLocalCallback)
        this.fragment.adapter = adapter
        // filteredChannels starts as the full list, so every channel shows before any filter text
        // is typed.
        adapter.filteredChannels.addAll(channels)
        fragment.requireView().findViewById<EditText>(R.id.move_action_bottom_sheet_filter)
                .addTextChangedListener(ChannelFilterWatcher(fragment))
        fragment.requireView().findViewById<RecyclerView>(R.id.move_action_bottom_sheet_recyclerview).adapter = adapter
    }

    override fun onFailure(call: Call<ChannelListResponse>, t: Throwable) {
        fragment.requireView().findViewById<View>(R.id.fragment_move_action_loader).visibility = View.GONE
        fragment.activity?.let { it.snack(t.message ?: fragment.getString(R.string.channel_list_error)) }
    }

}
