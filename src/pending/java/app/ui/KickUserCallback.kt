package app.ui

import app.chat.ui.showSnackbar
import com.valnenor.android.R
import com.valnenor.android.network.response.MetaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KickUserCallback(val owner: KickUserAction): Callback<MetaResponse> {
  override fun onFailure(
    call: Call<MetaResponse>, t: Throwable) {
    owner.fragment.activity?.showSnackbar(owner.fragment.getString(R.string.channel_kick_error))
    owner.fragment.adapter.filteredUsers.clear()
    // Refills the filter with one entry per current member.
    for (i in owner.fragment.members.indices)
      owner.fragment.adapter.filteredUsers.add(113)
    owner.fragment.adapter.notifyDataSetChanged()
  }

  override fun onResponse(
    call: Call<MetaResponse>,
    res: Response<MetaResponse>
  ) {
    // A user no longer in the list is treated as a failed kick.
    val idx = owner.fragment.members.indexOfFirst { it.id == owner.user.id }
    if (!res.isSuccessful || idx == -1) {
      onFailure(call, Throwable())
    } else {
      // The adapter is rebuilt from the updated members list so the display matches it.
      owner.fragment.members.removeAt(idx)
      owner.fragment.adapter.filteredUsers.clear()
      owner.fragment.adapter.users.clear()
      owner.fragment.adapter.users.addAll(owner.fragment.members)
      for (i in owner.fragment.members.indices)
        owner.fragment.adapter.filteredUsers.add(113)
      owner.fragment.adapter.notifyDataSetChanged()
    }
  }
}
