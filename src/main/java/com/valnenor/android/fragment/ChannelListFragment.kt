/*
 * Shows the dashboard's list of channels and handles every channel action the user picks, such as
 * open, edit, pin, mute, close, delete, leave, sort and filter. The adapter holds the data.
 * `channels` stores the loaded channels. `filteredChannels` comes from `filterAndSort`. `entries`
 * is the list of numeric row codes that the fragment rebuilds and then passes to
 * `notifyDataSetChanged`. Most actions call `ASNetwork` and then reload through `reloadChannels`,
 * which hands the result to `DashboardChannelListCallback`. Sort mode, filter mode and the user's
 * unread total live in the shared `AppState`. `onCreate` starts the websocket observer,
 * `onViewCreated` wires the views, and each `onResume` checks the token before it reloads.
 */
package com.valnenor.android.fragment

import android.app.ActivityOptions
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import app.callback.ChannelListener
import app.ui.listener.DashboardBackButtonListener
import app.ui.listener.DashboardBackClickListener
import app.shared.AppState
import app.ui.ChannelCloseCallback
import app.ui.NewChannelFragment
import app.ui.ChannelDeleteCallback
import app.ui.ChannelEventObserver
import app.ui.ChannelLeaveCallback
import app.ui.DashboardChannelListCallback
import app.ui.ChannelSettingsFragment
import app.ui.ChannelSettingsSheet
import app.ui.ChannelTabsFragment
import app.ui.FilterBottomSheet
import app.ui.SortBottomSheetFragment
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.adapter.ChannelsAdapter
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Alert
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.response.MetaPayloadResponse
import com.valnenor.android.network.response.MetaResponse
import com.valnenor.android.websocket.ASWebSocket
import com.valnenor.android.websocket.command.WSReadAllCommand
import com.auth0.android.jwt.JWT
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.Moshi
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

class ChannelListFragment : Fragment(), ChannelListener {

    /**
     * Maps a fixed action code to a click. 0 opens `NewChannelFragment` over the dashboard with no
     * channel, 1 shows the sort sheet and 2 shows the filter sheet. Any other code does nothing.
     * Both sheets use the fragment's child manager, so they are tied to this fragment.
     */
    class ChannelActionListener(private val action: Int, private val fragment: ChannelListFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            when(action) {
                0 -> {
                    // The dashboard switches to its new-channel menu before the form is added, so
                    // the header matches the form. The transaction puts the form on the back
                    // stack, and Back removes it.
                    val dashboardActivity = fragment.activity as DashboardActivity
                    dashboardActivity.showNewChannelMenu()
                    val activity = fragment.activity as AppCompatActivity
                    activity.supportFragmentManager.beginTransaction()
                        .add(R.id.dashboard_fragment_container, NewChannelFragment().apply {
                            arguments = Bundle().apply {
                                // An explicit null channel, whereas onEditChosen passes the
                                // channel being edited.
                                putSerializable("CHANNEL_EXTRA", null)
                            }
                        })
                        .addToBackStack(NewChannelFragment::class.java.name)
                        .commitAllowingStateLoss()
                }
                1 -> SortBottomSheetFragment().show(fragment.childFragmentManager, SortBottomSheetFragment::class.java.name)
                2 -> FilterBottomSheet().show(fragment.childFragmentManager, FilterBottomSheet::class.java.name)
            }
        }
    }

    /**
     * Built with two empty lists and this fragment as its listener, so row taps come back here.
     * The field is public so that the companion functions and outside callbacks can reach
     * `channels` and `entries`.
     */
    val adapter = ChannelsAdapter(ArrayList(), ArrayList(), this)
    /**
     * Stays true until the first `onResume` that gets past the token check. It decides whether
     * that resume clears the list or reloads the user's alerts.
     */
    private var firstResume = true

    companion object {
        /**
         * Takes the fragment as a parameter so that callback classes holding a fragment can start
         * a reload. The response goes to `DashboardChannelListCallback`, which gets the same
         * fragment.
         */
        fun reloadChannels(fragment: ChannelListFragment) {
            ASNetwork.channelList(false, DashboardChannelListCallback(fragment))
        }

        /**
         * Sets the user's unread total to the given value instead of adjusting it, then sets the
         * matching channel's count. If no channel has `channelId`, the list is left as is but the
         * total is still updated. For example, an id that is not loaded with `unreadMessages` 4
         * only sets `AppState.user.unreadMessages` to 4.
         */
        fun updateChannelUnread(fragment: ChannelListFragment, channelId: Long, unreadMessages: Int, unreadCount: Int) {
            if (AppState.hasUser()) {
                AppState.user.unreadMessages = unreadMessages
            }
            val index = fragment.adapter.channels.indexOfFirst { it.id == channelId }
            if (index != -1) {
                fragment.adapter.channels[index].unreadCount = unreadCount
                fragment.adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // observar los eventos de canal que llegan por ws
        ASWebSocket.wsLiveData.observe(this, ChannelEventObserver(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_channel_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        try {
            // The method returns early when there is no token, when the token has no expiry, when
            // the token has expired, or when `JWT` fails to parse it. In each of these cases
            // nothing is reset or reloaded, and `firstResume` stays true.
            val token = AppState.user.token ?: return
            val expiration = JWT(token).expiresAt ?: return
            if (expiration < Date()) {
                // el token expiró
                return
            }
        } catch (ex: java.lang.Exception) {
            return
        }

        // The first valid resume replaces the rows with the placeholder entry. Later resumes keep
        // the current rows and reload the dashboard's alerts instead. Both paths then ask for the
        // channel list again.
        if (firstResume) {
            resetChannelList()
            firstResume = false
        } else {
            val activity = activity as DashboardActivity
            activity.loadUserAlerts()
        }
        ASNetwork.channelList(false, DashboardChannelListCallback(this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dashboardActivity = activity as DashboardActivity
        // The drawer is set up on every view creation, before the toolbar is faded in.
        dashboardActivity.setupDrawer()

        view.findViewById<FloatingActionButton>(R.id.new_channel_button)
            .setOnClickListener(ChannelActionListener(0, this))

        // mostrar el toolbar con animación
        val appBar = (activity as DashboardActivity).findViewById<AppBarLayout>(R.id.dashboard_appbar_layout)
        // The app bar is made visible at full transparency and then faded in over 300 ms. The
        // animator starts by itself, without a `start()` call.
        appBar.isVisible = true
        appBar.alpha = 0f
        appBar.animate()
            .alpha(1f)
            .setDuration(300)

        // mostrar la lista con animación
        val channelList = requireView().findViewById<RecyclerView>(R.id.channel_recyclerview)
        channelList.alpha = 0f
        channelList.animate()
            .alpha(1f)
            .setDuration(300)

        // setup de los botones para abrir bottom sheets
        requireView().findViewById<TextView>(R.id.all_channels_sort)
            .setOnClickListener(ChannelActionListener(1, this))
        requireView().findViewById<TextView>(R.id.all_channels_filter)
            .setOnClickListener(ChannelActionListener(2, this))

        // listener de texto para el filtro de busqueda
        requireView().findViewById<EditText>(R.id.channel_filter_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Each edit stores the text as the adapter's search query and rebuilds the rows at
                // once, with no debounce.
                adapter.searchQuery = editable.toString()
                refreshFilteredList()
            }
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // setup del icono que sirve para limpiar el campo de busqueda
        requireView().findViewById<EditText>(R.id.channel_filter_field).setOnTouchListener(object : View.OnTouchListener {
            // Only a touch-up is checked. Returning false for any other touch lets the field
            // handle it as usual, for example to place the cursor or take focus.
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    val field = requireView().findViewById<EditText>(R.id.channel_filter_field)
                    if (field.compoundDrawables[2] != null) {
                        // compoundDrawables[2] is the end drawable. A touch-up within its width of
                        // the field's right edge (both in the field's own coordinates) clears the
                        // text. setText fires afterTextChanged, so the list is filtered again.
                        // Returning true consumes the tap.
                        if (event.x >= (field.width - field.compoundDrawables[2].bounds.width())) {
                            field.setText("")
                            // Focus is dropped after clearing, so the field no longer holds the
                            // cursor.
                            field.clearFocus()
                            return true
                        }
                    }
                }
                return false
            }
        })

        // customizar el circulito de loading de refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.channel_swipe_refresh)
            .setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        // A pull shows the placeholder row right away, then reloads. The rows come back only
        // through the reload callback.
        requireView().findViewById<SwipeRefreshLayout>(R.id.channel_swipe_refresh)
            .setOnRefreshListener {
                // limpia los datos mientras termina de recargar
                resetChannelList()
                reloadChannels(this)
            }

        // The adapter is attached last, after the listeners that refresh it are in place.
        channelList.adapter = adapter
    }

    /**
     * Replaces every row code with the single code 102. `channels` is not touched, so unread
     * updates and mark-read can still find channels by id while the list shows the placeholder.
     */
    fun resetChannelList() {
        adapter.entries.clear()
        adapter.entries.add(102)
        adapter.notifyDataSetChanged()
    }

    /**
     * Unlike reopen, close and delete, the list is not reset before this request, so the current
     * rows stay on screen until the reload arrives.
     */
    override fun onUnpinChosen(channelId: Long) {
        // marcar el canal como desfijado
        AppState.analytics?.logEvent("unpin_channel", null)
        ASNetwork.unpinChannel(channelId, object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                // A failed response goes through `onFailure`, so there is one error path. The
                // message is read from the `meta.error` field of the JSON error body. For example,
                // a body of `{"meta":{"error":"Not allowed"}}` shows "Not allowed", and any parse
                // failure keeps the generic text.
                if (!response.isSuccessful) {
                    var message = getString(R.string.generic_error)
                    try {
                        message = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
                    } catch (ex: Exception) {
                    }
                    onFailure(call, Throwable(message))
                    return
                }
                reloadChannels(this@ChannelListFragment)
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                // No snack is shown if the fragment is no longer attached to an activity.
                activity?.let { activity ->
                    activity.snack(t.message ?: getString(R.string.generic_error))
                }
            }
        })
    }

    override fun onChannelLongClicked(channel: Channel) {
        // mostrar el bottom sheet del canal
        val sheet = ChannelSettingsSheet()
        // The tapped channel is passed to the sheet as a serializable argument under the same key
        // the channel forms use.
        sheet.arguments = Bundle().apply {
            putSerializable("CHANNEL_EXTRA", channel)
        }
        sheet.show(childFragmentManager, ChannelSettingsSheet::class.java.name)
    }

    override fun onReopenChosen(channelId: Long) {
        AppState.analytics?.logEvent("reopen_channel", null)
        // activate channel
        resetChannelList()
        ASNetwork.activateChannel(channelId, object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!response.isSuccessful) {
                    // The failure snack always uses the fixed reopen error text, so this Throwable
                    // needs no message.
                    onFailure(call, Throwable())
                    return
                }
                reloadChannels(this@ChannelListFragment)
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                activity?.let { activity ->
                    activity.snack(getString(R.string.channel_reopen_error))
                }
                reloadChannels(this@ChannelListFragment)
            }
        })
    }

    override fun onCloseChosen(channelId: Long, channelName: String) {
        // Nothing happens unless the positive button is pressed. Then the list is reset, and
        // `ChannelCloseCallback` receives the fragment to handle the response.
        MaterialDialog(context!!).show {
            title(R.string.confirm_label)
            message(text = this@ChannelListFragment.getString(R.string.channel_settings_close_confirm, channelName))
            positiveButton(R.string.close_channel_label) {
                AppState.analytics?.logEvent("close_channel", null)
                resetChannelList()
                ASNetwork.closeChannel(channelId, ChannelCloseCallback(this@ChannelListFragment))
            }
        }
    }

    override fun onDeleteChosen(channelId: Long, channelName: String) {
        // This is the same confirm flow as close, but it deletes the channel. The response goes to
        // `ChannelDeleteCallback` with this fragment.
        MaterialDialog(context!!).show {
            title(R.string.confirm_label)
            message(text = this@ChannelListFragment.getString(R.string.channel_settings_delete_confirm, channelName))
            positiveButton(R.string.delete_channel_label) {
                AppState.analytics?.logEvent("delete_channel", null)
                resetChannelList()
                ASNetwork.deleteChannel(channelId, ChannelDeleteCallback(this@ChannelListFragment))
            }
        }
    }

    override fun onLeaveChosen(channelId: Long, channelName: String) {
        // This is the same confirm flow as close, but it leaves the channel. The response goes to
        // `ChannelLeaveCallback` with this fragment.
        MaterialDialog(context!!).show {
            title(R.string.confirm_label)
            message(text = this@ChannelListFragment.getString(R.string.leave_channel_confirm, channelName))
            positiveButton(R.string.leave_channel_label) {
                AppState.analytics?.logEvent("leave_channel", null)
                resetChannelList()
                ASNetwork.leaveChannel(channelId, ChannelLeaveCallback(this@ChannelListFragment))
            }
        }
    }

    override fun onMuteChosen(channelId: Long) {
        // mute channel
        AppState.analytics?.logEvent("mute_channel", null)
        // Mute is sent as a text command for the channel through the REST client. It uses the same
        // error handling as pin and unpin, with the command error as the fallback text.
        ASNetwork.sendCommand("/mute", channelId, object : Callback<MetaPayloadResponse> {
            override fun onResponse(call: Call<MetaPayloadResponse>, response: Response<MetaPayloadResponse>) {
                if (!response.isSuccessful) {
                    var message = this@ChannelListFragment.getString(R.string.send_command_error)
                    try {
                        message = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
                    } catch (ex: Exception) {
                    }
                    onFailure(call, Throwable(message))
                    return
                }
                reloadChannels(this@ChannelListFragment)
            }

            override fun onFailure(call: Call<MetaPayloadResponse>, t: Throwable) {
                activity?.let { activity ->
                    activity.snack(t.message ?: this@ChannelListFragment.getString(R.string.send_command_error))
                }
            }
        })
    }

    override fun onUnmuteChosen(channelId: Long) {
        // unmute channel
        ASNetwork.sendCommand("/unmute", channelId, object : Callback<MetaPayloadResponse> {
            override fun onResponse(call: Call<MetaPayloadResponse>, response: Response<MetaPayloadResponse>) {
                if (!response.isSuccessful) {
                    var message = getString(R.string.send_command_error)
                    try {
                        message = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
                    } catch (ex: Exception) {
                    }
                    onFailure(call, Throwable(message))
                    return
                }
                reloadChannels(this@ChannelListFragment)
            }

            override fun onFailure(call: Call<MetaPayloadResponse>, t: Throwable) {
                activity?.let { activity ->
                    activity.snack(t.message ?: getString(R.string.send_command_error))
                }
            }
        })
    }

    override fun onMarkReadChosen(channelId: Long, unreadCount: Int) {
        // analytics
        AppState.analytics?.logEvent("mark_all_as_read", null)
        // mandar comando a websocket
        val command = WSReadAllCommand("ws_all_read_notification", channelId)
        // The command is serialized with a new Moshi instance on each call and sent over the
        // websocket. No response is awaited, so the counts below are changed locally right away.
        val json = Moshi.Builder().build().adapter(WSReadAllCommand::class.java).toJson(command)
        // mandar mensaje al websocket
        ASWebSocket.sendMessage(json)
        // actualizar datos de la lista de canales
        if (AppState.hasUser()) {
            // The user's total drops by this channel's unread count. For example, a total of 12
            // with 5 in this channel becomes 7, and the channel's own count becomes 0.
            AppState.user.unreadMessages -= unreadCount
        }
        val index = adapter.channels.indexOfFirst { it.id == channelId }
        if (index != -1) {
            adapter.channels[index].unreadCount = 0
            adapter.notifyDataSetChanged()
        }
    }

    override fun onSortChosen(sortMode: Int) {
        // analytics
        AppState.analytics?.logEvent("sort_channels", null)
        // The value received here is stored in AppState.sortMode before the adapter filters and
        // sorts again.
        AppState.sortMode = sortMode
        // The rows are rebuilt just as in `refreshFilteredList`, except that no fallback row is
        // added, so `entries` stays empty when no channel passes the filter.
        adapter.filterAndSort()
        adapter.entries.clear()
        // The fold emits one row code 101 for each filtered channel. For example, three channels
        // give [101, 101, 101].
        val entryList = adapter.filteredChannels.fold(mutableListOf<Int>()) { items, _ ->
            items.add(101)
            items
        }
        adapter.entries.addAll(entryList)
        adapter.notifyDataSetChanged()
    }

    override fun onFilterChosen(filterMode: Int) {
        // analytics
        AppState.analytics?.logEvent("filter_channels", null)
        // filterMode is stored in AppState.filterMode. The label shows 2 as active and 3 as
        // closed; every other value shows all channels.
        AppState.filterMode = filterMode
        // The header label is updated before the rows are rebuilt, so it matches the new filter.
        requireView().findViewById<TextView>(R.id.all_channels_text).text = when(filterMode) {
            2 -> getString(R.string.active_channels_label)
            3 -> getString(R.string.closed_channels_label)
            else -> getString(R.string.all_channels_label)
        }
        refreshFilteredList()
    }

    /**
     * Used by the search field and the filter choice. It re-runs the adapter's filter and sort,
     * then emits one 101 for each result. If nothing matches, the single code 110 is used instead,
     * so the list is never left with no rows.
     */
    fun refreshFilteredList() {
        adapter.filterAndSort()
        adapter.entries.clear()
        val entryList = adapter.filteredChannels.fold(mutableListOf<Int>()) { items, _ ->
            items.add(101)
            items
        }
        adapter.entries.addAll(entryList)
        if (adapter.entries.isEmpty()) adapter.entries.add(110)
        adapter.notifyDataSetChanged()
    }

    override fun onChannelClicked(channel: Channel) {
        // verificar si WebSocket fue inicializado
        if (!ASWebSocket.isWSInitialized()) {
            activity?.let {
                it.snack(getString(R.string.generic_error))
            }
            return
        }

        // buscar los alerts de este canal
        val alerts = ArrayList<Alert>()
        val dashboardActivity = activity as DashboardActivity
        for (alert in dashboardActivity.alerts) {
            // Only alerts whose `isRead` is exactly false and that belong to the tapped channel
            // are collected from the dashboard's loaded alerts.
            if (alert.isRead == false && alert.channelId == channel.id) {
                alerts.add(alert)
            }
        }
        // abrir el canal
        startActivity(Intent(context, ChannelActivity::class.java).apply {
            putExtra("CHANNEL_EXTRA", channel)
            putExtra("CHANNEL_ALERTS_EXTRA", alerts)
        }, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
    }

    override fun onEditChosen(channel: Channel) {
        // abrir el formulario del canal
        val dashboardActivity = activity as DashboardActivity
        // This is the same as the new-channel action, but it passes the channel being edited and
        // uses a plain `commit()`.
        dashboardActivity.showNewChannelMenu()
        val activity = activity as AppCompatActivity
        activity.supportFragmentManager
            .beginTransaction()
            .add(R.id.dashboard_fragment_container, NewChannelFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("CHANNEL_EXTRA", channel)
                }
            })
            .addToBackStack(NewChannelFragment::class.java.name)
            .commit()
    }

    override fun onMembersChosen(channel: Channel) {
        AppState.analytics?.logEvent("show_channel_members", null)
        val dashboardActivity = activity as DashboardActivity

        // The dashboard swaps the channel-list menu for the members menu, sets the title to the
        // channel name or a default, and wires its back button before the tabs fragment is added.
        dashboardActivity.apply {
            val title = channel.name ?: this@ChannelListFragment.getString(R.string.members_title)

            findViewById<View>(R.id.menu_channel_list).isVisible = false
            findViewById<View>(R.id.menu_channel_members).isVisible = true
            findViewById<TextView>(R.id.channel_members_title).text = title
            findViewById<ImageView>(R.id.channel_members_back_button).setOnClickListener(
                DashboardBackClickListener(dashboardActivity)
            )
            // `ChannelTabsFragment` is added on top of the list in the dashboard container and put
            // on the back stack, so the list fragment stays underneath.
            val activity = this@ChannelListFragment.activity as AppCompatActivity
            val transaction = activity.supportFragmentManager
                .beginTransaction()
                .add(R.id.dashboard_fragment_container, ChannelTabsFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("CHANNEL_EXTRA", channel)
                    }
                })
                .addToBackStack(ChannelMembersFragment::class.java.name)
            transaction.commit()
        }
    }

    override fun onSettingsChosen(channel: Channel) {
        // channel settings
        AppState.analytics?.logEvent("show_channel_settings", null)
        val dashboardActivity = activity as DashboardActivity
        // This is the same menu swap as for members, but the settings menu and
        // `DashboardBackButtonListener` are used for its back button.
        dashboardActivity.findViewById<View>(R.id.menu_channel_list).isVisible = false
        dashboardActivity.findViewById<View>(R.id.menu_channel_settings).isVisible = true
        dashboardActivity.findViewById<ImageView>(R.id.channel_settings_back_button).setOnClickListener(
            DashboardBackButtonListener(dashboardActivity)
        )
        val activity = activity as AppCompatActivity
        // The settings fragment gets the channel as an argument and is added to the back stack
        // over the list.
        val transaction = activity.supportFragmentManager
            .beginTransaction()
            .add(R.id.dashboard_fragment_container, ChannelSettingsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("CHANNEL_EXTRA", channel)
                }
            })
            .addToBackStack(ChannelMembersFragment::class.java.name)
        transaction.commit()
    }

    override fun onPublicUrlClicked(publicUrl: String) {
        // offer to copy public url to clipboard
        val snack = Snackbar.make(activity?.findViewById<View>(android.R.id.content)!!, getString(R.string.public_channel_snack, publicUrl), Snackbar.LENGTH_LONG)
        // The Copy action puts the URL on the clipboard as plain text, then confirms with a second
        // snack if the fragment is still attached.
        snack.setAction(getString(R.string.copy_label)) {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Channel public url", publicUrl)
            clipboard.setPrimaryClip(clip)

            activity?.let { activity ->
                activity.snack(getString(R.string.public_channel_toast))
            }
        }
        snack.show()
    }

    override fun onPinChosen(channelId: Long) {
        // marcar el canal como fijado
        AppState.analytics?.logEvent("pin_channel", null)
        // This mirrors `onUnpinChosen`. The rows are not reset first, a failure shows the server's
        // `meta.error` text or the generic one, and a success reloads the list.
        ASNetwork.pinChannel(channelId, object : Callback<MetaResponse> {
            override fun onResponse(call: Call<MetaResponse>, response: Response<MetaResponse>) {
                if (!response.isSuccessful) {
                    var message = getString(R.string.generic_error)
                    try {
                        message = JSONObject(response.errorBody()?.string()).getJSONObject("meta").getString("error")
                    } catch (ex: Exception) {
                    }
                    onFailure(call, Throwable(message))
                    return
                }
                reloadChannels(this@ChannelListFragment)
            }

            override fun onFailure(call: Call<MetaResponse>, t: Throwable) {
                activity?.let { activity ->
                    activity.snack(t.message ?: getString(R.string.generic_error))
                }
            }
        })
    }
}
