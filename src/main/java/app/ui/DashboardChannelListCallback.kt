/*
 * Applies a channel list reply to ChannelListFragment and its DashboardActivity. On success it
 * replaces the activity's channel list and recomputes the user's unread total from unmuted
 * channels. It then refills the adapter's two channel lists, runs filterAndSort and rebuilds one
 * row per filtered channel. On error it stops the refresh spinner and shows a snackbar. The
 * slide-in animation runs only when the list held just the loading row.
 */
package app.ui

import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.ui.snack
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelListFragment
import com.valnenor.android.network.response.ChannelListResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardChannelListCallback(val fragment:ChannelListFragment) : Callback<ChannelListResponse> {


    override fun onResponse(
        call: Call<ChannelListResponse>,
        response: Response<ChannelListResponse>
    ) {

        // Drops replies that arrive after the fragment has left its activity, since the code below
        // casts the activity and calls requireView.
        if (!fragment.isAdded || fragment.activity == null) return

        if (!response.isSuccessful) {

            var errorMsg = fragment.getString(R.string.channel_list_error)

            try {
                // Uses meta.error from the error body when it parses; otherwise the channel list
                // error text stays.
                errorMsg = JSONObject(response.errorBody()?.string())
                    .getJSONObject("meta")
                    .getString("error")
            } catch (e:java.lang.Exception) {}

            onFailure(call, Throwable(errorMsg))
            return
        }

        (fragment.activity as DashboardActivity).channels.clear() //Will clear old list
        (fragment.activity as DashboardActivity).channels.addAll(
            response.body()!!.channels!!
        )

        // Reset before summing so repeated refreshes don't add up; a channel whose isMuted is true
        // or null adds nothing. E.g. unread counts 3 (unmuted), 5 (muted) and 2 (unmuted) give 5.
        AppState.user.unreadMessages = 0
        response.body()!!.channels!!.forEach {
            if (it.isMuted == false)
                AppState.user.unreadMessages += it.unreadCount
        }

        val newChannels = response.body()!!.channels!!

        val adapter = fragment.adapter
        // Animate only when the list showed just the loading row (view type 102)

        val layoutAnimation = adapter.entries.size ==1 &&
                adapter.entries[0] == 102

        fragment.requireView().findViewById<SwipeRefreshLayout>(
            R.id.channel_swipe_refresh
        ).isRefreshing = false

        // Both lists get the full reply, and rows are then counted from filteredChannels after
        // filterAndSort has run.
        adapter.filteredChannels.clear()
        adapter.filteredChannels.addAll(newChannels)
        adapter.channels.clear()
        adapter.channels.addAll(newChannels)
        adapter.filterAndSort()

        adapter.entries.clear()
        // One channel row (view type 101) per channel, 114 for the empty placeholder
        for (channel in adapter.filteredChannels.indices) {
            adapter.entries.add(101)
        }

        // The empty placeholder depends on the reply itself, so when a filter hides every channel
        // the list gets no row at all.
        if (newChannels.isEmpty())
            adapter.entries.add(114)

        // Animate
        if (layoutAnimation) {
            val controller: LayoutAnimationController? =
                AnimationUtils.loadLayoutAnimation(
                    fragment.activity,
                    R.anim.layout_animation_slide_in
                )

            fragment.requireView().findViewById<RecyclerView>(R.id.channel_recyclerview).layoutAnimation =
                controller

            fragment.requireView().findViewById<RecyclerView>(R.id.channel_recyclerview)
                .scheduleLayoutAnimation()
        }
        adapter.notifyDataSetChanged()
    }

    override fun onFailure(call: Call<ChannelListResponse>, t: Throwable) {
        // Without an activity this returns before touching the spinner or showing the snackbar.
        val act = fragment.activity ?: return
        // Stops the pull-to-refresh spinner on a failed reply too.
        fragment.view?.findViewById<SwipeRefreshLayout>(R.id.channel_swipe_refresh)?.isRefreshing = false
        act.snack(t.message ?: fragment.getString(R.string.channel_list_error))
    }


}
