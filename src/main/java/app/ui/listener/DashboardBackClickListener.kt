/*
 * Click listener that asks the dashboard's fragment manager to pop its most recent back stack
 * entry.
 */
package app.ui.listener

import android.view.View
import com.valnenor.android.activity.DashboardActivity

class DashboardBackClickListener(private val activity: DashboardActivity): View.OnClickListener {

    override fun onClick(view: View?) {
        activity.supportFragmentManager.popBackStack()
    }
}
