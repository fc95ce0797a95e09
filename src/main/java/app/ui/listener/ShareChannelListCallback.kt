/*
 * Fills the share screen's channel list from a channel list request. On success the loader is
 * hidden, the activity's adapter is attached, and each channel is appended along with a type
 * entry. The list then redraws with a slide-in layout animation. An error response or a failed
 * request hides the loader and shows a snackbar instead.
 */
package app.ui.listener

import android.view.View
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.activity.ShareActivity
import com.valnenor.android.network.response.ChannelListResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareChannelListCallback(private val activity: ShareActivity): Callback<ChannelListResponse> {

    override fun onResponse(call: Call<ChannelListResponse>, response: Response<ChannelListResponse>) {
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }

        activity.findViewById<View>(R.id.share_loader).visibility = View.GONE
        val channels = response.body()?.channels!!
        val recyclerView = activity.findViewById<RecyclerView>(R.id.share_recyclerview)
        recyclerView.adapter = activity.adapter
        // One entry of type 101 per channel
        for (i in channels.indices) {
            activity.adapter.entries.add(101)
        }
        // entries and channels grow by the same count, so three channels add three items to each
        // list.
        activity.adapter.channels.addAll(channels)
        val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_in)
        recyclerView.layoutAnimation = controller
        // Scheduled before notifyDataSetChanged, so the slide-in plays on the layout pass that
        // adds the new rows.
        activity.findViewById<RecyclerView>(R.id.share_recyclerview).scheduleLayoutAnimation()
        activity.adapter.notifyDataSetChanged()
    }

    override fun onFailure(call: Call<ChannelListResponse>, t: Throwable) {
        activity.findViewById<View>(R.id.share_loader).visibility = View.GONE
        val message = activity.getString(R.string.channel_list_error)
        activity.snack(message)
    }
}
