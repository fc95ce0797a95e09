/*
 * Shows a channel's pending join requests and lets the user approve or reject each one through the
 * network layer. The channel arrives as a serialized argument in onCreate. onViewCreated copies
 * its pending members into the fragment's own list and into the adapter, with one row code per
 * member. Approve and reject come back through the adapter's listener calls. A success asks the
 * parent ChannelTabsFragment to reload channel info. Any failure shows a snackbar and rebuilds the
 * rows from the unchanged members list.
 */
package app.ui

import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.callback.JoinRequestListener
import app.chat.ui.snack
import app.ui.adapter.MemberRequestAdapter
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.MetaResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelMemberRequestsFragment : Fragment(), JoinRequestListener {

    /**
     * Set in onCreate from the fragment arguments; read in onViewCreated, so it must be set before
     * the view exists.
     */
    lateinit var channel: Channel
    /**
     * Local copy of the pending members, used to find the user when a reply arrives and to rebuild
     * rows on failure; neither approve nor reject removes anyone from it.
     */
    val members = ArrayList<User>()

    /**
     * Created with empty lists; onViewCreated refills its users and entries and sets its channelId
     * before attaching it to the list.
     */
    val adapter = MemberRequestAdapter(
        ArrayList(),
        ArrayList(),
        10L,
        this
    )

    override fun onJoinRejected(channelId: Long, userId: Long) {
        ASNetwork.removeJoin(userId, channelId, object: Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                // A reply can arrive after the fragment is removed; stopping here keeps getString
                // and parentFragment from running on a detached fragment.
                if (!isAdded) return

                val oldMemberIndex = members.indexOfFirst { it.id == userId }
                // A success counts only if the user is still in the local list, so a success for
                // an unknown user takes the error branch; the cast throws unless the parent is a
                // ChannelTabsFragment.
                if (response.isSuccessful && oldMemberIndex != -1)
                    (parentFragment as ChannelTabsFragment).loadChannelInfo()
                else {

                    var errorMsg = getString(R.string.generic_error)

                    try {
                        // Reads meta.error from the error body JSON; a null body, bad JSON or
                        // missing keys throw, and the catch keeps the generic message.
                        errorMsg = JSONObject(response.errorBody()?.string())
                            .getJSONObject("meta")
                            .getString("error")
                    } catch (e:java.lang.Exception) {}

                    // Sends server errors through the same failure path as network errors, so both
                    // show a snackbar and rebuild the rows.
                    onFailure(call, Throwable(errorMsg))
                }
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {

                // The snackbar needs an activity, but the rows are rebuilt either way; this also
                // replaces the single loading row that onJoinApproved shows.
                val act = activity
                if (act != null) {
                    act.snack(t.message ?: getString(R.string.generic_error))
                }

                // One request row (view type 113) per member, 110 for the empty placeholder
                adapter.entries.clear()
                for (member in members.indices)
                    adapter.entries.add(113)
                if (members.isEmpty()) adapter.entries.add(110)
                adapter.notifyDataSetChanged()
            }

        })
    }

    /**
     * Unlike reject, approve first replaces every row with one loading row, which stays until
     * onFailure rebuilds the rows or the parent reloads.
     */
    override fun onJoinApproved(channelId: Long, userId: Long) {
        // Show the loading row (view type 102) while the request runs
        adapter.entries.clear()
        adapter.entries.add(102)
        adapter.notifyDataSetChanged()

        ASNetwork.approveJoin(userId, channelId, object: Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!isAdded) return

                val oldMemberIndex = members.indexOfFirst { it.id == userId }
                if (response.isSuccessful && oldMemberIndex != -1)
                    (parentFragment as ChannelTabsFragment).loadChannelInfo()
                else {

                    var errorMsg = getString(R.string.generic_error)

                    try {
                        errorMsg = JSONObject(response.errorBody()?.string())
                            .getJSONObject("meta")
                            .getString("error")
                    } catch (e:java.lang.Exception) {}

                    onFailure(call, Throwable(errorMsg))
                }
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {

                val act = activity
                if (act != null) {
                    act.snack(t.message ?: getString(R.string.generic_error))
                }

                adapter.entries.clear()
                for (member in members.indices)
                    adapter.entries.add(113)
                if (members.isEmpty()) adapter.entries.add(110)
                adapter.notifyDataSetChanged()
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = Slide(Gravity.BOTTOM)

        // The cast is non-null, so a missing or non-Channel argument throws here.
        channel = arguments?.getSerializable("CHANNEL_EXTRA") as Channel
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channel_member_requests, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first means a re-created view rebuilds its rows from the channel instead of
        // adding to old ones.
        members.clear()
        members.addAll(channel.pendingMembers ?: listOf())

        adapter.users.clear()
        adapter.entries.clear()

        // Throws if the channel has no id.
        adapter.channelId = channel.id!!
        adapter.users.addAll(members)
        // For example, 3 pending members give entries [113, 113, 113], and none gives [110].
        for (member in members.indices)
            adapter.entries.add(113)
        if (members.isEmpty()) adapter.entries.add(110)

        // The layout animation is scheduled before the adapter is set, so the first rows come in
        // with the slide-in animation.
        val controller: LayoutAnimationController =
            AnimationUtils.loadLayoutAnimation(
                activity,
                R.anim.layout_animation_slide_in
            )
        requireView().findViewById<RecyclerView>(R.id.channel_members_recyclerview).layoutAnimation =
            controller
        requireView().findViewById<RecyclerView>(R.id.channel_members_recyclerview)
            .scheduleLayoutAnimation()

        requireView().findViewById<RecyclerView>(R.id.channel_members_recyclerview).adapter = adapter
    }

}
