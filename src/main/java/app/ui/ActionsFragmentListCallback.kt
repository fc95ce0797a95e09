package app.ui

import android.widget.TextView
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.ActionsFragment
import com.valnenor.android.network.response.ActionListResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActionsFragmentListCallback(private val fragment: ActionsFragment) :
    Callback<ActionListResponse> {
    /**
     * t.message wins, so server error text passed in from onResponse reaches the user.
     */
    override fun onFailure(call: Call<ActionListResponse>, t: Throwable) {
        fragment.activity?.let {
            it.snack(t.message ?: fragment.getString(R.string
                    .action_list_error))
        }
    }

    override fun onResponse(
        call: Call<ActionListResponse>,
        response: Response<ActionListResponse>
    ) {
        // Late replies after detach are dropped, since getString and requireView would throw.
        if (!fragment.isAdded) return
        if (!response.isSuccessful) {
            var message = fragment.getString(R.string.action_list_error)
            try {
                // Prefer the server's meta.error text. A missing or malformed body keeps the
                // generic message.
                val json = JSONObject(response.errorBody()?.string())
                val meta = json.getJSONObject("meta")
                message = meta.getString("error")
            } catch (ex: java.lang.Exception) {
            }
            onFailure(call, Throwable(message))
            return
        }

        // Cached actions are replaced only by a non-empty list. Null or empty shows the empty
        // state.
        if (response.body()?.actions != null && response.body()!!.actions!!.isNotEmpty()) {
            fragment.actions.clear()
            fragment.actions.addAll(response.body()?.actions!!)

            val myActions =
                fragment.requireView().findViewById<TextView>(R.id.actions_utility_my_actions)
            // Re-apply the "my actions" filter while its toggle is selected.
            if (myActions.isSelected) {
                ActionsFragment.filterMyActions(fragment)
            } else {
                fragment.refreshList(fragment.actions)
            }
        } else {
            fragment.showEmpty()
        }
    }
}
