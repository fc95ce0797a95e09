/*
 * Click handler that pops the top entry off the dashboard activity's fragment back stack.
 */
package app.ui.listener

import android.view.View
import com.valnenor.android.activity.DashboardActivity

class DashboardBackButtonListener(private val activity: DashboardActivity): View.OnClickListener {

    override fun onClick(view: View?) {
        activity.supportFragmentManager.popBackStack()
    }
}
