/*
 * Shows a channel's member list and lets the channel's creator invite users by name. Member rows
 * call back into this fragment, as the adapter's MemberListener, to kick users or change roles.
 * onCreate reads the Channel from the CHANNEL_EXTRA argument, and onViewCreated fills the adapter
 * from channel.members and sets the current user's role. Kick and invite first replace the rows
 * with a single placeholder entry through resetAdapter, then hand the network result to a callback
 * object that holds this fragment. A role change updates the matching user in adapter.users in
 * place on success, and shows an error snack otherwise.
 */
package com.valnenor.android.fragment

import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.ChannelMemberAdapter
import app.callback.MemberListener
import app.chat.ui.snack
import app.shared.AppState
import app.ui.ChannelMembersInviteCallback
import app.ui.KickUserCallback
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.ModalDialog
import com.afollestad.materialdialogs.input.input
import com.valnenor.android.R
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.MetaResponse
import com.google.android.material.floatingactionbutton.FloatingActionButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelMembersFragment: Fragment(),
        MemberListener {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var channel: Channel
    /**
     * Rebuilt from channel.members in each onViewCreated and searched there for the current user's
     * role.
     */
    val members: MutableList<User> = arrayListOf()
    /**
     * Created once per fragment instance, so it outlives the view and its lists must be cleared
     * whenever the view is rebuilt.
     */
    val adapter = ChannelMemberAdapter(
            arrayListOf(), arrayListOf(), 10, -1, this)

    override fun onKickRequested(
            channelId: Long,
            user: User
    ) {
        // context!! throws if the fragment is detached when the kick is requested.
        val dialog = MaterialDialog(context!!, ModalDialog).apply {
            title(res = R.string.confirm_label)
            message(text = getString(R.string.user_kick, user.name))
            positiveButton(res = R.string.user_kick_label) {
                AppState.analytics?.logEvent("delete_user", null)
                // The placeholder replaces the rows before the request is sent. KickUserCallback
                // receives both the fragment and the user being removed.
                resetAdapter(this@ChannelMembersFragment)
                ASNetwork.channelKick(
                        channelId,
                        user.id!!,
                        KickUserCallback(this@ChannelMembersFragment, user))
            }
        }
        dialog.show()
    }

    override fun onRoleChosen(
            channelId: Long,
            userId: Long,
            role: Int
    ) {
        ASNetwork.setUserRole(
                userId, channelId, role,
                object : Callback<MetaResponse> {
                    override fun onResponse(
                            call: Call<MetaResponse>,
                            response: Response<MetaResponse>
                    ) {
                        // The user is looked up when the response arrives, not when the role was
                        // chosen; -1 means no user with that id is in the list.
                        val userIndex = adapter.users.indexOfFirst { user -> user.id == userId }
                        if (response.isSuccessful && userIndex != -1) {
                            adapter.users[userIndex].role = role
                            adapter.notifyDataSetChanged()
                        } else {
                            // A non-successful response and a missing user both go through the
                            // same error path, with an empty Throwable.
                            onFailure(call, Throwable())
                        }
                    }

                    override fun onFailure(
                            call: Call<MetaResponse>,
                            throwable: Throwable
                    ) {
                        // activity is null once the fragment is detached, and then no snack is
                        // shown.
                        activity?.let { it.snack(getString(R.string.generic_error)) }
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Slide(Gravity.BOTTOM)

        // Throws if the argument is missing or is not a Channel, because the cast is to a
        // non-nullable type.
        channel = arguments?.getSerializable("CHANNEL_EXTRA") as Channel
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channel_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared first because members and the adapter survive view recreation; without this,
        // returning to the fragment would duplicate every row.
        members.clear()
        members.addAll(channel.members!!)
        adapter.entries.clear()
        adapter.users.clear()

        // The alternate add label is looked up through the activity, so it is outside this
        // fragment's layout. Non-creators get it hidden and the button hidden.
        val isCreator = AppState.user.id == channel.createdBy
        if (isCreator) {
            activity?.findViewById<TextView>(R.id.channel_members_add_alternate)
                    ?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.channel_members_add_alternate)
                    ?.setOnClickListener { addUser(this@ChannelMembersFragment) }
            requireView().findViewById<FloatingActionButton>(R.id.channel_members_plus_button)
                    .setOnClickListener { addUser(this@ChannelMembersFragment) }
        } else {
            activity?.findViewById<TextView>(R.id.channel_members_add_alternate)
                    ?.visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.channel_members_plus_button)
                    .hide()
        }


        // channel.id!! throws for a channel without an id.
        adapter.channelId = channel.id!!
        // 200 for the channel owner, otherwise the current user's member role (10 if unknown)
        adapter.currentUserRole = if (AppState.user.id == channel.ownedBy)
            200
        else
            members.firstOrNull { user -> AppState.user.id == user.id }?.role ?: 10

        // Filled in the same order as entries. For example, a channel with 3 members gives users
        // of size 3 and entries [113, 113, 113].
        adapter.users.addAll(members)
        // one member row entry per channel member
        adapter.entries.addAll(channel.members!!.map { 113 })

        // The layout animation is scheduled before the adapter is set, so the rows slide in on the
        // layout that the new adapter triggers.
        val controller =
                AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_slide_in)
        val membersList = requireView().findViewById<RecyclerView>(R.id.channel_members_recyclerview)
        membersList.layoutAnimation = controller
        membersList.scheduleLayoutAnimation()
        membersList.adapter = adapter
    }

    companion object {

        /**
         * Shows a text input dialog. On submit, it shows the placeholder and invites the entered
         * name, trimmed of surrounding whitespace, to the fragment's channel.
         */
        fun addUser(fragment: ChannelMembersFragment) {
            val dialog = MaterialDialog(fragment.context!!, ModalDialog).apply {
                input(hintRes = R.string.add_member_hint) { _, text ->
                    AppState.analytics?.logEvent("add_user", null)

                    resetAdapter(fragment)

                    // channel.id!! throws for a channel without an id.
                    // ChannelMembersInviteCallback gets the fragment to handle the result.
                    ASNetwork.channelInvite(
                            fragment.channel.id!!,
                            text.trim().toString(), ChannelMembersInviteCallback(fragment))
                }
                title(res = R.string.add_member_title)
                positiveButton(res = R.string.add_member_label)
            }
            dialog.show()
        }

        /**
         * Only entries is replaced; adapter.users keeps the members, so onRoleChosen can still
         * find a user by id while a request is pending.
         */
        fun resetAdapter(fragment: ChannelMembersFragment) {
            // a single placeholder row while the request is pending
            fragment.adapter.entries.clear()
            fragment.adapter.entries.add(102)
            fragment.adapter.notifyDataSetChanged()
        }
    }
}
