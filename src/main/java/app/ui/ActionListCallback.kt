package app.ui

import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.response.ActionListResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fills the fragment's adapter with the returned actions and shows the mention popup. Any error
 * response, or an empty or missing list, dismisses the popup instead.
 */
class ActionListCallback(val fragment: MessagesFragment) : Callback<ActionListResponse> {

    // override
    override fun onResponse(call: Call<ActionListResponse>, response: Response<ActionListResponse>) {
        // bail if the fragment is no longer attached
        if (!fragment.isAdded) {
            // A detached fragment has no context, so getString below would throw.
            return
        }

        // check the response for errors
        if (!response.isSuccessful) {

            // fetch message
            var error = fragment.getString(R.string.action_list_error)

            // prefer the server's error message when present
            try {
                // Any parse failure (no error body, invalid JSON, missing "meta" or "error" key)
                // keeps the default string.
                error = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
            } catch (e: Exception) {
            }

            // show message
            onFailure(call, Throwable(error))

            // bail
            return
        }

        // nothing to show, close the popup
        val actions = response.body()?.actions
        // A null body and an empty list are handled the same way.
        if (actions == null || actions.isEmpty()) {
            fragment.popupWindow?.dismiss()
            return
        }

        // cleanup the data
        fragment.actionAdapter.viewTypes.clear()
        fragment.actionAdapter.actions.clear()

        // one entry per action
        val count = actions.size
        // For example, 3 actions give entries [111, 111, 111] and a matching actions list of 3.
        for (ix in 0 until count) {
            fragment.actionAdapter.viewTypes.add(111)
        }

        // add the data
        fragment.actionAdapter.actions.addAll(actions)

        // refresh the adapter
        fragment.actionAdapter.notifyDataSetChanged()

        // show the popup window
        MessagesFragment.showMentionPopup(fragment)
    }

    // override
    override fun onFailure(call: Call<ActionListResponse>, t: Throwable) {

        // cancel popup
        fragment.popupWindow?.dismiss()
    }
}
