package app.ui

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.snack
import com.valnenor.android.R
import com.valnenor.android.fragment.FullSearchFragment
import com.valnenor.android.network.response.SearchResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FullSearchCallback(private val fragment: FullSearchFragment) : Callback<SearchResponse> {
    override fun onFailure(call: Call<SearchResponse>, t: Throwable) {
        fragment.activity?.let {
            // The failure message names the query that was searched.
            val message = fragment.getString(R.string.search_fail, fragment.query)
            it.snack(message)
        }
    }

    override fun onResponse(
        call: Call<SearchResponse>,
        response: Response<SearchResponse>
    ) {
        if (!response.isSuccessful) {
            onFailure(call, Throwable())
            return
        }

        // Results are appended to the adapter's list, then entries is rebuilt with one marker per
        // result. Three results give three entries of 8.
        with(fragment.searchAdapter) {
            val list = results
            // A successful reply must carry searchResults. Null throws here.
            list.addAll(response.body()?.searchResults!!)
            entries.clear()
            if (results.isNotEmpty()) {
                for (i in 0 until results.size) {
                    entries.add(8)
                }
            }
            // 110 marks the empty-result row
            if (entries.isEmpty()) {
                entries.add(110)
            }

            // The slide-in animation replays for each new result set before the adapter is
            // notified. A fragment whose view is gone gets a new adapter with its next view.
            if (fragment.view == null) return
            val controller = AnimationUtils.loadLayoutAnimation(fragment.activity, R.anim.layout_animation_slide_in)
            fragment.requireView().findViewById<RecyclerView>(R.id.full_search_recyclerview).layoutAnimation = controller
            fragment.requireView().findViewById<RecyclerView>(R.id.full_search_recyclerview).scheduleLayoutAnimation()

            this.notifyDataSetChanged()
        }
    }
}
