/*
 * Switches a tab's label to bold when the tab is selected and back to the given typeface when it
 * is unselected.
 */
package app.ui

import android.graphics.Typeface
import android.widget.TextView
import androidx.core.view.get
import com.google.android.material.tabs.TabLayout

internal class TabTypefaceCallback(private val typeface: Typeface) : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // Child 1 of the tab view is taken as the label. A null tab or a child that isn't a
        // TextView throws on the cast.
        val tabView = tab?.view?.get(1) as TextView
        tabView.typeface = typeface
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // onTabSelected sets the same child to DEFAULT_BOLD.
        val tabView = tab?.view?.get(1) as TextView
        tabView.typeface = Typeface.DEFAULT_BOLD
    }
}
