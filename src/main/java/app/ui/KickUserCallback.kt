/*
 * Handles the result of a request to remove `user` from a channel and updates `fragment`'s member
 * list to match. A successful response removes that user from `members`, copies the remaining
 * members into the adapter's `users`, rebuilds `entries` with one value per member and redraws. A
 * failed response, or a user no longer in `members`, goes through `onFailure`, which shows an
 * error snackbar and rebuilds `entries` from `members` as they stand.
 */
package app.ui

import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.ChannelMembersFragment
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KickUserCallback(val fragment: ChannelMembersFragment, val user: User): Callback<MetaResponse> {
  override fun onFailure(
    call: Call<MetaResponse>, t: Throwable) {
    fragment.activity?.snack(fragment.getString(R.string.channel_kick_error))
    fragment.adapter.entries.clear()
    // Refills the rows with one entry per current member.
    for (i in fragment.members.indices)
      fragment.adapter.entries.add(113)
    fragment.adapter.notifyDataSetChanged()
  }

  override fun onResponse(
    call: Call<MetaResponse>,
    res: Response<MetaResponse>
  ) {
    // This is -1 when no member has the user's id, for example when that member was already
    // removed, and that case is handled like a failed request.
    val idx = fragment.members.indexOfFirst { it.id == user.id }
    if (!res.isSuccessful || idx == -1) {
      onFailure(call, Throwable())
    } else {
      fragment.members.removeAt(idx)
      fragment.adapter.entries.clear()
      fragment.adapter.users.clear()
      fragment.adapter.users.addAll(fragment.members)
      for (i in fragment.members.indices)
        fragment.adapter.entries.add(113)
      fragment.adapter.notifyDataSetChanged()
    }
  }
}
