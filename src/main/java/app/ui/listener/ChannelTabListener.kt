/*
 * Bolds the selected tab's label and restores the activity's tabTypeface on the tab that loses
 * selection; reselecting a tab changes nothing.
 */
package app.ui.listener

import android.graphics.Typeface
import android.widget.TextView
import androidx.core.view.get
import com.valnenor.android.activity.ChannelActivity
import com.google.android.material.tabs.TabLayout

class ChannelTabListener(private val activity: ChannelActivity): TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // The label is the tab view's child at index 1; a null tab gives null, which the cast to
        // TextView rejects with an exception.
        val label = tab?.view?.get(1) as TextView
        label.typeface = activity.tabTypeface
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        val label = tab?.view?.get(1) as TextView
        // Bold here; onTabUnselected sets it back to activity.tabTypeface.
        label.typeface = Typeface.DEFAULT_BOLD
    }
}
