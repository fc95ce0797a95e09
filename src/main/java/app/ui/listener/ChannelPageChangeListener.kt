/*
 * Keeps the channel message input bar visible only while the pager's first page is selected.
 * Selecting any other page hides the bar, asks the activity to hide the input files area, and
 * dismisses the soft keyboard.
 */
package app.ui.listener

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.valnenor.android.R
import com.valnenor.android.activity.ChannelActivity

class ChannelPageChangeListener(private val activity: ChannelActivity): ViewPager.OnPageChangeListener  {

    override fun onPageScrollStateChanged(state: Int) { }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    override fun onPageSelected(position: Int) {
        if (position == 0) activity.findViewById<ConstraintLayout>(R.id.messages_input_bar).visibility = View.VISIBLE
        else {
            val bar = activity.findViewById<ConstraintLayout>(R.id.messages_input_bar)
            bar.visibility = View.GONE
            activity.setInputFilesVisible(false)

            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The bar's window token names the window whose keyboard should close, and flags 0
            // puts no condition on hiding it.
            imm.hideSoftInputFromWindow(bar.windowToken, 0)
        }
    }
}
