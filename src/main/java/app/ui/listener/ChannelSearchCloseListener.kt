/*
 * Click handler that closes the channel screen's search through the activity's closeSearch.
 */
package app.ui.listener

import android.view.View
import com.valnenor.android.activity.ChannelActivity

class ChannelSearchCloseListener(private val activity: ChannelActivity): View.OnClickListener {

        override fun onClick(view: View) {
            activity.closeSearch()
        }
}
