package app.ui

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.valnenor.android.R
import com.valnenor.android.fragment.SearchFragment
import com.valnenor.android.network.response.SearchResponse
import app.chat.ui.snack
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Rebuilds the search adapter from the response; query is only used in the failure snackbar.
 */
internal class SearchCallback(private val searchFragment: SearchFragment, private val query: String) : Callback<SearchResponse> {
    override fun onResponse(call: Call<SearchResponse>, response: Response<SearchResponse>) {
        // An unsuccessful response goes through onFailure, so the user sees the same search_fail
        // message as a failed call.
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }

        val adapter = searchFragment.adapter
        val searchResults = response.body()?.searchResults!!

        // The lists and highlights are cleared so a new search never appends to earlier results.
        adapter.messages.clear()
        adapter.actions.clear()
        adapter.files.clear()
        adapter.users.clear()
        adapter.highlights.clear()

        for (result in searchResults) {
            when (result.type) {
                "user" -> adapter.users.add(result.user!!)
                "file" -> adapter.files.add(result.file!!)
                "action" -> adapter.actions.add(result.action!!)
                "message" -> adapter.messages.add(result.message!!)
            }

            // Message highlights are kept ahead of file highlights, each in its section's order,
            // so a file row's highlight sits after all the message ones.
            if (result.type == "message") adapter.highlights.add(adapter.messages.size - 1, result.highlighted)
            else if (result.type == "file") adapter.highlights.add(result.highlighted)
        }

        adapter.entries.clear()

        // Each non-empty section adds its header view type followed by one row view type per result
        if (adapter.messages.isNotEmpty()) {
            adapter.entries.add(0)
            for (i in adapter.messages.indices) {
                adapter.entries.add(4)
            }
        }

        if (adapter.actions.isNotEmpty()) {
            adapter.entries.add(1)
            for (i in adapter.actions.indices) {
                adapter.entries.add(5)
            }
        }

        if (adapter.files.isNotEmpty()) {
            adapter.entries.add(3)
            for (i in adapter.files.indices) {
                adapter.entries.add(7)
            }
        }

        if (adapter.users.isNotEmpty()) {
            adapter.entries.add(2)
            for (i in adapter.users.indices) {
                adapter.entries.add(6)
            }
        }

        // 110 is the only entry when every section is empty.
        if (adapter.entries.isEmpty()) {
            adapter.entries.add(110)
        }

        // Without a view (the user has left the search) the results are still kept in the adapter.
        if (searchFragment.view != null) {
            val controller = AnimationUtils.loadLayoutAnimation(searchFragment.activity, R.anim.layout_animation_slide_in)
            val recyclerView = searchFragment.requireView().findViewById<RecyclerView>(R.id.search_recyclerview)
            recyclerView.layoutAnimation = controller
            searchFragment.requireView().findViewById<RecyclerView>(R.id.search_recyclerview).scheduleLayoutAnimation()
        }

        // Offsets
        adapter.messageOffset = 0
        // Each offset is the entries index of that section's first row, just past its header. For
        // example, 2 messages, 0 actions and 3 files give messageOffset 1, actionOffset 3,
        // fileOffset 4 and userOffset 7. An empty section's offset equals the next section's
        // header index.
        if (adapter.messages.isNotEmpty()) {
            adapter.messageOffset = 1
        }

        adapter.actionOffset = adapter.messages.size + adapter.messageOffset + 1
        if (adapter.actions.isEmpty()) {
            adapter.actionOffset--
        }

        adapter.fileOffset = adapter.actions.size + adapter.actionOffset + 1
        if (adapter.files.isEmpty()) {
            adapter.fileOffset--
        }

        adapter.userOffset = adapter.files.size + adapter.fileOffset + 1
        if (adapter.users.isEmpty()) {
            adapter.userOffset--
        }

        // Refresh only after entries and all offsets are final.
        adapter.notifyDataSetChanged()
    }

    override fun onFailure(call: Call<SearchResponse>, throwable: Throwable) {
        searchFragment.activity?.snack(searchFragment.getString(R.string.search_fail, query))
    }
}
