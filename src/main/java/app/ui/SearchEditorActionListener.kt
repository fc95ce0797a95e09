/*
 * Handles the keyboard's search action for the search fragment. A trimmed phrase of three or more
 * characters hides the keyboard and swaps the pager for the results list. It then resets the
 * adapter to a single entry 102, logs a search event, and starts a network search whose response
 * goes to SearchCallback. Shorter phrases only show a toast.
 */
package app.ui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.chat.ui.toast
import app.shared.AppState
import com.valnenor.android.R
import com.valnenor.android.fragment.SearchFragment
import com.valnenor.android.network.ASNetwork

class SearchEditorActionListener(val fragment: SearchFragment, val searchText: EditText): TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val searchPhrase = searchText.text.toString().trim()
            // Length is measured after trimming: "ab " becomes length 2 and is rejected, while
            // "abc" passes.
            if (searchPhrase.length > 2) {
                val imm = fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchText.windowToken, 0)
                fragment.requireView().findViewById<ViewPager>(R.id.search_pager).visibility = View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.search_recyclerview).visibility = View.VISIBLE
                // Clearing before adding 102 leaves that entry as the only one in the list.
                fragment.adapter.entries.clear()
                fragment.adapter.query = searchPhrase
                fragment.adapter.entries.add(102)
                fragment.adapter.notifyDataSetChanged()
                fragment.query = searchPhrase

                AppState.analytics?.logEvent("search", null)

                // In channel search the first channel's id is passed; otherwise null is passed.
                var channelId: Long? = null
                if (fragment.channelSearch) {
                    // channels must be non-empty whenever channelSearch is set, or this index
                    // throws.
                    channelId = fragment.channels[0].id
                }
                ASNetwork.search(
                    searchPhrase,
                    null,
                    null,
                    channelId,
                    SearchCallback(fragment, searchPhrase)
                )
            } else {
                // Without an attached context no toast is shown, but the action is still reported
                // as handled.
                val context = fragment.context ?: return true
                context.toast(fragment.getString(R.string.search_length_error))
            }
            // True consumes the search action even when the phrase is rejected; any other action
            // returns false so the default handling runs.
            return true
        }

        return false
    }
}
