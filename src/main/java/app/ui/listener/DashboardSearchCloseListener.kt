/*
 * Click handler that closes the dashboard's search by calling the activity's closeSearch.
 */
package app.ui.listener

import android.view.View
import com.valnenor.android.activity.DashboardActivity

class DashboardSearchCloseListener(private val activity: DashboardActivity): View.OnClickListener {

        override fun onClick(view: View) {
            activity.closeSearch()
        }
}
