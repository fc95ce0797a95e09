/*
 * Shows the full result list for one search and sends taps on its results to the matching screen.
 * The scope, a channel-search flag and the list of known channels come in through the arguments
 * bundle and are read in onCreate. The query text is taken from the parent SearchFragment once the
 * view exists, so this fragment must be hosted inside a SearchFragment. onViewCreated builds the
 * adapter with this fragment as its listener, shows a loading row and starts the network search,
 * handing results to a FullSearchCallback. Message and action taps open ChannelActivity for a
 * channel found in the supplied list, file taps open a files view, and user taps first request a
 * one-on-one channel.
 */
package com.valnenor.android.fragment

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.callback.SearchResultListener
import app.chat.ui.refreshActivity
import app.chat.ui.snack
import app.ui.FullSearchCallback
import app.ui.adapter.SearchResultAdapter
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FullSearchFragment : Fragment(), SearchResultListener {

    /**
     * Set only in onViewCreated, so reading it before the view exists throws.
     */
    lateinit var query: String
    lateinit var scope: String
    lateinit var searchAdapter: SearchResultAdapter
    /**
     * When true, the search is limited to the first channel in channels, and message, action and
     * file taps leave the search screen.
     */
    var isChannelSearch = false
    /**
     * Message and action taps find their channel here by channelId, and a channel search reads its
     * first element, so it must not be empty then.
     */
    lateinit var channels: List<Channel>


    companion object {

        // The scope is stored under SCOPE_EXTRA; the search text itself is read from the parent
        // SearchFragment in onViewCreated.
        fun newInstance(scope : String?, isChannelSearch : Boolean, channels : ArrayList<Channel>): FullSearchFragment {
            val fragment = FullSearchFragment()
            val args = Bundle()
            args.putString("SCOPE_EXTRA", scope)
            args.putBoolean("IS_CHANNEL_SEARCH_EXTRA", isChannelSearch)
            // The parameter is an ArrayList because putSerializable needs a Serializable value.
            args.putSerializable("CHANNELS_EXTRA", channels)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Fade()
        // The !! makes a missing scope fail at creation, so newInstance must get a non-null scope
        // even though its parameter allows null.
        scope = arguments?.getString("SCOPE_EXTRA")!!
        channels = arguments?.getSerializable("CHANNELS_EXTRA") as List<Channel>
        isChannelSearch = arguments?.getBoolean("IS_CHANNEL_SEARCH_EXTRA")!!
    }

    override fun onShowAllClicked(sectionType: Int) {
    }

    override fun onMessageSelected(message: Message) {
        // Only channels from the supplied list can open, and a message from any other channel gets
        // the generic error snack instead.
        val channel = channels.find { channel -> channel.id == message.channelId }
        if (channel == null || !ASWebSocket.isWSInitialized()) {
            activity?.let { activity -> activity.snack(context!!.getString(R.string.generic_error)) }
            return
        }

        // The channel object is changed before it goes into the intent, so the extra carries the
        // selected message id, and the same object in channels keeps the change.
        channel.oldestUnreadMessageId = message.id

        val intent = Intent(context, ChannelActivity::class.java)
        intent.putExtra("CHANNEL_EXTRA", channel)
        activity?.let { activity ->
            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
        }

        // In a channel search the host activity is finished after ChannelActivity starts, so the
        // new channel replaces it.
        if (isChannelSearch) {
            activity?.finish()
        }
    }

    override fun onFileClicked(file: ASFile) {
        refreshActivity(activity)

        if (isChannelSearch) {
            (activity as ChannelActivity).showFilesPath(file.parent!!)
            activity?.supportFragmentManager?.popBackStack()
        } else {
            // Outside a channel search the menu switches from the channel list to files.
            activity?.findViewById<View>(R.id.menu_channel_list)?.visibility = View.GONE
            activity?.findViewById<View>(R.id.menu_files)?.visibility = View.VISIBLE

            activity?.supportFragmentManager?.let { fragmentManager ->
                fragmentManager?.beginTransaction()?.let {
                    val filesFragment = FilesFragment()
                    val filesFragmentArgs = Bundle()
                    filesFragmentArgs.putString("ROOT_UPLOAD_PATH_EXTRA", file.parent!!)
                    filesFragmentArgs.putString("CHANNEL_NAME_EXTRA", "Files")
                    filesFragmentArgs.putBoolean("IS_READ_ONLY_EXTRA", false)
                    filesFragment.arguments = filesFragmentArgs
                    // The FilesFragment opens at the file's parent folder and goes on the back
                    // stack, so back returns to the search.
                    it.replace(R.id.dashboard_fragment_container, filesFragment).addToBackStack(FilesFragment::class.java.name).commit()
                }    
            }            
        }
    }

    override fun onActionClicked(action: Action) {
        val channel = channels.find { channel -> channel.id == action.channelId }
        if (channel == null || !ASWebSocket.isWSInitialized()) {
            activity?.let { activity -> activity.snack(context!!.getString(R.string.generic_error)) }
            return
        }

        val intent = Intent(context, ChannelActivity::class.java)
        intent.putExtra("CHANNEL_EXTRA", channel)
        // Unlike message taps, the channel is left unchanged and the action id travels as its own
        // extra.
        intent.putExtra("ACTION_ID_EXTRA", action.id)
        activity?.let { activity ->
            activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
        }

        if (isChannelSearch) {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_full_search, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val searchFragment = parentFragment as SearchFragment
        query = searchFragment.query
        // The adapter starts with empty lists, and the loading marker is added right after.
        searchAdapter = SearchResultAdapter(arrayListOf(), arrayListOf(), query, scope, this)

        requireView().findViewById<RecyclerView>(R.id.full_search_recyclerview).adapter = searchAdapter

        // 102 marks the loading row while the search runs
        searchAdapter.entries.add(102)
        // The marker was added to the list directly, so the adapter must be told to redraw.
        searchAdapter.notifyDataSetChanged()

        // A channel id is sent only for a channel search, null otherwise. Results reach this
        // fragment through the FullSearchCallback it is given.
        ASNetwork.search(query, scope, 100, if (isChannelSearch) channels[0].id else null, FullSearchCallback(this))
    }

    override fun onUserClicked(user: User, loader: View) {
        // user.id must be non-null.
        ASNetwork.channelOneOnOneCreate(user.id!!, object : Callback<ChannelCreateResponse> {
            override fun onResponse(call: Call<ChannelCreateResponse>, response: Response<ChannelCreateResponse>) {
                // The search may have been left before the channel came back
                if (!isAdded) return
                if (!response.isSuccessful) {
                    var message = getString(R.string.generic_error)
                    try {
                        // If the error body is not JSON or lacks meta.error, the generic error
                        // text stays as the message.
                        val json = JSONObject(response.errorBody()?.string())
                        message = json.getJSONObject("meta").getString("error")
                    } catch (exception: Exception) {
                    }
                    // Routing through onFailure hides the loader and shows the message in one
                    // place.
                    onFailure(call, Throwable(message));
                    return
                }

                val intent = Intent(context, ChannelActivity::class.java)
                intent.putExtra("CHANNEL_EXTRA", response.body()?.channel)
                startActivity(intent)

                // The loader stays visible for one second after ChannelActivity is started, then
                // is hidden on the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(1000)
                    withContext(Dispatchers.Main) {
                        loader.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<ChannelCreateResponse>, t: Throwable) {
                // The snack shows the throwable's message, or the generic error when it has none.
                loader.visibility = View.GONE
                activity?.let { it.snack(t.message ?: getString(R.string.generic_error)) }
            }
        })
    }


}
