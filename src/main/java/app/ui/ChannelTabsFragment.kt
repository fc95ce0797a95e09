/*
 * Shows a channel's members and, for a current user whose role in the channel is above 50, its
 * pending member requests as tabs in a view pager. The channel comes from the CHANNEL_EXTRA
 * argument in onCreate, and onViewCreated builds the pages with setupPages. loadChannelInfo
 * fetches fresh channel data, passes it to the member and request fragments already held by the
 * child fragment manager, and then rebuilds the pager. When the view goes away, DashboardActivity
 * is asked to set up its drawer again.
 */
package app.ui

import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.shared.AppState
import app.chat.ui.snack
import app.ui.adapter.TabPagerAdapter
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.fragment.ChannelMembersFragment
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.response.ChannelInfoResponse
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelTabsFragment : Fragment() {
    /**
     * Set from the arguments in onCreate and replaced by each successful loadChannelInfo;
     * setupPages reads it for the page arguments and tab titles.
     */
    lateinit var channel: Channel

    // fragments displayed in pager.
    lateinit var memberFragment: ChannelMembersFragment
    lateinit var approvalFragment: ChannelMemberRequestsFragment

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_channel_member_tabs, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflate transition and access arguments.
        enterTransition = Slide(Gravity.BOTTOM)
        // The cast throws if the argument is missing, so callers must put a Channel under
        // CHANNEL_EXTRA.
        channel = arguments?.getSerializable("CHANNEL_EXTRA") as Channel
    }

    override fun onDestroyView() {
        val dashboardActivity = activity as DashboardActivity
        dashboardActivity.setupDrawer()

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupPages()
    }

    fun loadChannelInfo() {
        val callback = object: Callback<ChannelInfoResponse> {
            override fun onResponse(call: Call<ChannelInfoResponse>, response: Response<ChannelInfoResponse>) {
                // Ignores the response if the fragment was detached while the request ran, because
                // getString and the child fragment manager need an attached fragment.
                if (!isAdded) return
                if (!response.isSuccessful) {
                    var errorText = getString(R.string.generic_error)
                    try {
                        // Tries to read the server message from meta.error in the error body; any
                        // parse failure keeps the generic text.
                        val errorJson = JSONObject(response.errorBody()?.string())
                        errorText = errorJson.getJSONObject("meta").getString("error")
                    } catch (e: Exception) {
                    }

                    val error = Throwable(errorText)
                    // Sending the error on to onFailure keeps the error snackbar in one place.
                    onFailure(call, error)
                    return
                }

                // Update channel and fragments to new data.
                channel = response.body()?.channel!!
                // Only fragments that are currently attached to the child fragment manager get the
                // new channel.
                childFragmentManager.fragments.filterIsInstance<ChannelMembersFragment>().forEach { it.channel = channel }
                childFragmentManager.fragments.filterIsInstance<ChannelMemberRequestsFragment>().forEach { it.channel = channel }
                setupPages()
            }

            override fun onFailure(call: Call<ChannelInfoResponse>, t: Throwable) {
                val context = activity
                if (context != null) {
                    val message = getString(R.string.generic_error)
                    context.snack(message)
                }
            }
        }
        // The channel must have an id, or the !! throws before any request is sent.
        ASNetwork.channelInfo(channel.id!!, callback)
    }

    /**
     * Set up pager, using viewpager.
     */
    fun setupPages() {
        // Load channel member fragment.
        val memberFragment = ChannelMembersFragment()
        memberFragment.arguments = Bundle().apply {
            putSerializable("CHANNEL_EXTRA", channel)
        }
        // The pager keeps the pages it already holds, so loadChannelInfo updates those, not these.
        this.memberFragment = memberFragment

        // Load member approval fragment.
        val approvalFragment = ChannelMemberRequestsFragment()
        approvalFragment.arguments = Bundle().apply {
            putSerializable("CHANNEL_EXTRA", channel)
        }
        this.approvalFragment = approvalFragment

        // Titles for tabs.
        val memberCount = channel.members?.size ?: 0
        // For example, 3 members give the members title followed by " (3)"; a null list counts as
        // 0.
        val memberTabTitle = getString(R.string.members_title) + " (" + memberCount + ")"
        val requestCount = channel.pendingMembers?.size ?: 0
        val approvalTabTitle = getString(R.string.requires_approval) + " (" + requestCount + ")"

        // Find current user among channel members
        val memberIndex = channel.members?.indexOfFirst { channelMember -> channelMember.id == AppState.user.id }
        val fragments = mutableListOf<Fragment>(memberFragment)
        val titles = mutableListOf(memberTabTitle)

        if (memberIndex != null && memberIndex > -1) {
            val role = channel.members!![memberIndex].role!!
            // Only roles above 50 get the approval tab; for example, role 51 adds it and role 50
            // does not.
            if (role > 50) {
                // Add member approval fragment and title.
                fragments.add(approvalFragment)
                titles.add(approvalTabTitle)
            }
        }

        // Set adapter on pager.
        val adapter = TabPagerAdapter(childFragmentManager, fragments, titles)
        val viewPager = requireView().findViewById<ViewPager>(R.id.fragment_channel_members_pager)
        viewPager.adapter = adapter

        // Update tabs from viewpager.
        val tabs = requireView().findViewById<TabLayout>(R.id.fragment_channel_members_tabs)
        tabs.setupWithViewPager(viewPager)
    }
}
