/*
 * Handles the reply to an action search made for a MessagesFragment, and fills the fragment's
 * action popup from it. A successful reply with actions rebuilds the fragment's action adapter and
 * shows the popup. A successful reply with no actions closes the popup. An error status is turned
 * into a Throwable and passed to onFailure, which closes the popup and shows a snackbar, so both
 * kinds of failure end the same way.
 */
package app.ui

import android.util.Log
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.response.ActionSearchResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActionSearchCallback(private val fragment: MessagesFragment): Callback<ActionSearchResponse> {
    override fun onResponse(call: Call<ActionSearchResponse>, response: Response<ActionSearchResponse>) {
        // Replies that arrive after the fragment is detached are ignored, because getString and
        // the adapter need an attached fragment.
        if (!fragment.isAdded) { return }

        if (!response.isSuccessful) {
            var error = fragment.getString(R.string.action_list_error)
            // Prefer the server's error message when the body carries one
            try {
                val res = response.errorBody()?.string()
                // If the error body is missing or has no meta.error string, the exception is
                // swallowed and the default action list message stays.
                error = JSONObject(res).getJSONObject("meta").getString("error")
            } catch (e: Exception) {}

            onFailure(call, Throwable(error))
        } else {
            val actions = response.body()?.actions
            Log.i("YOYO", actions.toString())
            // A null body, a null list and an empty list all close the popup.
            if (actions.isNullOrEmpty()) {
                fragment.popupWindow?.dismiss()
            }else {
                // Both lists are cleared together and then filled in step, so index i in viewTypes
                // always belongs to index i in actions.
                fragment.actionAdapter.viewTypes.clear()
                fragment.actionAdapter.actions.clear()

                for (action in actions) {
                    fragment.actionAdapter.viewTypes.add(111)
                    // Only the id and name of each result are copied, and every other Action field
                    // is left null.
                    fragment.actionAdapter.actions.add(Action(action.id, null, null, null, action.name, null, null, null, null, null, null, null, null, null, null))
                }

                fragment.actionAdapter.notifyDataSetChanged()

                // This runs after notifyDataSetChanged, so the popup opens with the new rows
                // already bound.
                MessagesFragment.showMentionPopup(fragment)
            }
        }
    }

    override fun onFailure(call: Call<ActionSearchResponse>, t: Throwable) {
        fragment.popupWindow?.dismiss()
        val activity = fragment.activity
        if (activity != null) {
            activity.snack(t.message ?: fragment.getString(R.string.action_list_error))
        }
    }
}
