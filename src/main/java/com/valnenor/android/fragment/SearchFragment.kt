/*
 * Shows search results, first as a sectioned list and then, after a "show all" click, as four tabs
 * of full results. newInstance puts the channel list and the channel-search flag into the
 * arguments, and onCreate reads them back before any view exists. onViewCreated attaches the
 * shared adapter and hands this fragment to the editor-action listener on the host activity's
 * search field. Message and action clicks open ChannelActivity for the matching channel, file
 * clicks open a files path, and user clicks first create a one-on-one channel over the network. In
 * channel-search mode the host is then finished or its back stack popped.
 */
package com.valnenor.android.fragment

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.ASFile
import com.valnenor.android.network.model.Action
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.Message
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.ChannelCreateResponse
import com.valnenor.android.websocket.ASWebSocket
import com.google.android.material.tabs.TabLayout
import app.callback.SearchResultListener
import app.chat.ui.refreshActivity
import app.chat.ui.snack
import app.shared.AppState
import app.ui.SearchEditorActionListener
import app.ui.TabTypefaceCallback
import app.ui.adapter.SearchSectionAdapter
import app.ui.adapter.TabPagerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Search results screen, used either for all channels or inside a channel (channelSearch). Clicks
 * on results arrive through the SearchResultListener callbacks below.
 */
class SearchFragment : Fragment(), SearchResultListener {

    /**
     * Filled from the arguments in onCreate; message and action clicks look up their channel here
     * by id, and when no channel matches the user gets the generic error snack.
     */
    lateinit var channels: ArrayList<Channel>
    /**
     * Selects which activity search field gets the listener, and whether a result click finishes
     * the host or pops its back stack after navigating.
     */
    var channelSearch = false
    /**
     * Starts with empty lists, an empty string and this fragment as the listener, so the list is
     * empty at first and clicks come back into this class.
     */
    val adapter: SearchSectionAdapter = SearchSectionAdapter(
        ArrayList(),
        ArrayList(),
        ArrayList(),
        ArrayList(),
        ArrayList(),
        ArrayList(),
        "",
        this
    )
    var query = ""

    companion object {
        /**
         * Stores both values in the arguments bundle under the keys onCreate reads, so a fragment
         * the system re-creates gets the same values back.
         */
        fun newInstance(
            channels: ArrayList<Channel>,
            isChannelSearch: Boolean
        ): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putSerializable("CHANNELS_EXTRA", channels)
            args.putBoolean("IS_CHANNEL_SEARCH_EXTRA", isChannelSearch)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        enterTransition = Fade()

        // When the arguments are null or lack CHANNELS_EXTRA, the cast of null to a non-null
        // ArrayList throws, so this fragment must be built with these arguments.
        channels =
            arguments?.getSerializable("CHANNELS_EXTRA") as ArrayList<Channel>
        // getBoolean gives false for a missing key; the exception is thrown only when the whole
        // arguments bundle is null.
        channelSearch = arguments?.getBoolean("IS_CHANNEL_SEARCH_EXTRA") ?: throw NullPointerException()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        state: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        val recyclerView: RecyclerView = view.findViewById(R.id.search_recyclerview)
        recyclerView.adapter = adapter
        val pager: ViewPager = view.findViewById(R.id.search_pager)
        // With four pages and a limit of three, every page stays alive once it has been created,
        // whichever tab is showing.
        pager.offscreenPageLimit = 3

        // The field belongs to the host activity, not to this layout; if the chosen id is not in
        // the activity, the result is null and no listener is set.
        val searchField: EditText? =
            if (channelSearch) {
                activity?.findViewById(R.id.channel_search_field)
            } else activity?.findViewById(R.id.search_field)

        searchField?.setOnEditorActionListener(SearchEditorActionListener(this@SearchFragment, searchField))
    }

    override fun onMessageSelected(message: Message) {
        AppState.analytics?.logEvent("select_search_result", null)

        // Takes the first channel whose id equals the message's channelId.
        val channel =
            channels.firstOrNull { ch -> ch.id == message.channelId }
        // Navigation needs both a known channel and an initialized websocket; otherwise only the
        // error snack appears.
        if (channel != null && ASWebSocket.isWSInitialized()) {
            // Changes the Channel object held in channels, so the new value also stays in this
            // fragment's list.
            channel.oldestUnreadMessageId = message.id
            val intent = Intent(context, ChannelActivity::class.java)
            intent.putExtra(
                "CHANNEL_EXTRA",
                channel
            )
            activity?.startActivity(
                intent,
                ActivityOptions
                    .makeSceneTransitionAnimation(activity)
                    .toBundle()
            )
            // In channel-search mode the current activity finishes after starting the new one, so
            // Back does not return to this search.
            if (channelSearch) activity?.finish()
        } else {
            activity?.snack(context!!.getString(R.string.generic_error))
        }
    }

    override fun onFileClicked(file: ASFile) {
        AppState.analytics?.logEvent("select_search_result", null)

        refreshActivity(activity)
        if (channelSearch) {
            // The cast throws if the host is not a ChannelActivity, and file.parent!! throws for a
            // file with no parent.
            val channelActivity = activity as ChannelActivity
            channelActivity.showFilesPath(file.parent!!)
            // Pops the latest back-stack entry once the files path is shown.
            activity?.supportFragmentManager?.popBackStack()
        } else {
            // Switches the visible menu from the channel list to files before the files fragment
            // replaces this one.
            activity?.findViewById<View>(R.id.menu_channel_list)?.visibility = View.GONE
            activity?.findViewById<View>(R.id.menu_files)?.visibility = View.VISIBLE
            val fragTransaction = activity?.supportFragmentManager?.beginTransaction()
            if (fragTransaction != null) {
                val filesFragment = FilesFragment()
                val args = Bundle()
                // The files fragment opens at the clicked file's parent folder, titled "Files" and
                // not read-only.
                args.putString("ROOT_UPLOAD_PATH_EXTRA", file.parent!!)
                args.putString("CHANNEL_NAME_EXTRA", "Files")
                args.putBoolean("IS_READ_ONLY_EXTRA", false)
                filesFragment.arguments = args
                // The transaction is added to the back stack, so Back returns to the search
                // results.
                fragTransaction.replace(
                    R.id.dashboard_fragment_container,
                    filesFragment
                )
                    ?.addToBackStack(FilesFragment::class.java.name)?.commit()
            }
        }
    }

    override fun onActionClicked(action: Action) {
        AppState.analytics?.logEvent("select_search_result", null)

        val channel =
            channels.firstOrNull { ch -> ch.id == action.channelId }
        if (channel != null && ASWebSocket.isWSInitialized()) {
            val intent = Intent(context, ChannelActivity::class.java)
            intent.putExtra(
                "CHANNEL_EXTRA",
                channel
            )
            // Works like the message path, but adds the action id to the intent and leaves
            // oldestUnreadMessageId unchanged.
            intent.putExtra("ACTION_ID_EXTRA", action.id)
            activity?.startActivity(
                intent,
                ActivityOptions
                    .makeSceneTransitionAnimation(activity)
                    .toBundle()
            )
            if (channelSearch) activity?.finish()
        } else {
            activity?.snack(context!!.getString(R.string.generic_error))
        }
    }

    override fun onUserClicked(user: User, loader: View) {
        AppState.analytics?.logEvent("select_search_result", null)

        // user.id!! throws for a user with no id; loader is hidden on failure, or one second after
        // a successful open.
        ASNetwork.channelOneOnOneCreate(user.id!!, object :
            Callback<ChannelCreateResponse> {
            override fun onFailure(call: Call<ChannelCreateResponse>, t: Throwable) {
                loader.visibility = View.GONE
                // Uses the throwable's message, or the generic error text when it has none.
                activity?.snack(t.message ?: getString(R.string.generic_error))
            }

            override fun onResponse(
                call: Call<ChannelCreateResponse>,
                response: Response<ChannelCreateResponse>
            ) {
                // The search may have been left before the channel came back
                if (!isAdded) return
                // The error text comes from meta.error in the JSON error body; for example
                // {"meta":{"error":"Not allowed"}} gives "Not allowed". If the body is absent,
                // unparsable or lacks the key, the generic text is kept, and the text then goes
                // through onFailure to hide the loader and show the snack.
                if (!response.isSuccessful) {
                    var error = getString(R.string.generic_error)
                    try {
                        error = JSONObject(response.errorBody()?.string())
                            .getJSONObject("meta")
                            .getString("error")
                    } catch (e: Exception) {
                    }
                    onFailure(call, Throwable(error))
                    return
                }

                val intent = Intent(context, ChannelActivity::class.java)
                // If the body or its channel is null, the extra is null too.
                intent.putExtra("CHANNEL_EXTRA", response.body()?.channel)
                // Unlike the message and action paths, this opens the channel without a scene
                // transition and does not finish the host in channel-search mode.
                startActivity(intent)

                // Hide the given view one second later, on the main thread
                CoroutineScope(Dispatchers.IO).launch {
                    // Runs on the IO dispatcher and switches to Main, because only the main thread
                    // may change view visibility.
                    delay(1000)
                    withContext(Dispatchers.Main) {
                        loader.visibility = View.GONE
                    }
                }
            }
        })
    }

    override fun onShowAllClicked(sectionType: Int) {
        // requireView throws if this is called before the view exists or after it is destroyed.
        val pager: ViewPager = requireView().findViewById(R.id.search_pager)
        requireView().findViewById<RecyclerView>(R.id.search_recyclerview).visibility = View.GONE
        pager.visibility = View.VISIBLE

        val tabs: TabLayout = requireView().findViewById(R.id.search_tabs)
        // Unlinks the tabs from any earlier pager, so a repeated "show all" click rebuilds the
        // tabs from the new adapter.
        tabs.setupWithViewPager(null)

        // The page order message, action, file, user must match titleList and the tab indexes used
        // in the when below.
        val fragmentList = arrayOf(
            FullSearchFragment.newInstance("message", channelSearch, channels),
            FullSearchFragment.newInstance("action", channelSearch, channels),
            FullSearchFragment.newInstance("file", channelSearch, channels),
            FullSearchFragment.newInstance("user", channelSearch, channels)
        ).toList()

        val titleList = listOf(
            getString(R.string.messages_header),
            getString(R.string.actions_header),
            getString(R.string.files_header),
            getString(R.string.users_label)
        )

        // childFragmentManager makes the pages children of this fragment, so they live and die
        // with it.
        pager.adapter =
            TabPagerAdapter(childFragmentManager, fragmentList, titleList)
        tabs.setupWithViewPager(pager)

        // Assumes the tab view's second child is a TextView, and the cast fails if it is not; the
        // typeface saved before bolding goes to TabTypefaceCallback.
        val tabTypeface = (tabs.getTabAt(0)?.view?.get(1) as TextView).typeface
        // Colors the first tab's icon and bolds its title, so it looks selected before any tab is
        // selected.
        tabs.getTabAt(0)?.icon?.setTint(resources.getColor(R.color.colorPrimary, activity?.theme))
        (tabs.getTabAt(0)?.view?.get(1) as TextView).typeface = Typeface.DEFAULT_BOLD
        tabs.tabGravity = TabLayout.GRAVITY_FILL
        tabs.addOnTabSelectedListener(TabTypefaceCallback(tabTypeface))

        // Select the tab that belongs to the clicked section
        when (sectionType) {
            // The file and user sections are swapped: sectionType 6 opens Users (index 3) and 7 opens
            // Files (index 2). Any other sectionType leaves the first tab selected.
            4 -> tabs.getTabAt(0)?.select()
            5 -> tabs.getTabAt(1)?.select()
            6 -> tabs.getTabAt(3)?.select()
            7 -> tabs.getTabAt(2)?.select()
        }
    }
}
