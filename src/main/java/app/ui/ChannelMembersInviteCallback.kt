/*
 * Handles the reply to a channel invite for ChannelMembersFragment. Users returned by the server
 * are appended to the fragment's members and mirrored into its adapter, with one row per member.
 * An empty or failed reply is treated as a failure: it shows the invite-error snackbar and
 * rebuilds the rows from the existing members.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.ChannelMembersFragment
import com.valnenor.android.network.response.ChannelInviteResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelMembersInviteCallback(val fragment: ChannelMembersFragment) :
    Callback<ChannelInviteResponse> {

    override fun onResponse(
        call: Call<ChannelInviteResponse>,
        response: Response<ChannelInviteResponse>
    ) {
        // A successful reply that lists no users also goes to onFailure.
        if (response.isSuccessful && !response.body()?.users.isNullOrEmpty()) {
            fragment.members.addAll(response.body()!!.users!!)
            fragment.adapter.entries.clear()
            fragment.adapter.users.clear()
            fragment.adapter.users.addAll(fragment.members)
            // One member row (view type 113) per member
            for (member in fragment.members.indices)
                fragment.adapter.entries.add(113)
            fragment.adapter.notifyDataSetChanged()
        } else onFailure(call, Throwable())

    }

    override fun onFailure(call: Call<ChannelInviteResponse>, t: Throwable) {
        val act = fragment.activity
        if (act != null) {
            act.snack(fragment.getString(
                    R.string.channel_invite_error
                ))
        }

        // Rows are rebuilt even on failure, which clears whatever rows the adapter held while the
        // request ran.
        fragment.adapter.entries.clear()
        for (member in fragment.members.indices)
            fragment.adapter.entries.add(113)
        fragment.adapter.notifyDataSetChanged()

    }

}
