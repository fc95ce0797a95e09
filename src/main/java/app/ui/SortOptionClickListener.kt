/*
 * Click handler for one sort row. It turns the row's 0-based index into the 1-based sort code that
 * ChannelListener.onSortChosen receives, then closes the sheet.
 */
package app.ui

import android.view.View

class SortOptionClickListener(
    private val index: Int,
    private val fragment: SortBottomSheetFragment
): View.OnClickListener {

    // Options 0..3 (newest, oldest, most active, least active) are passed on as 1..4
    override fun onClick(view: View?) {
        when (index) {
            0 -> {
                fragment.callback.onSortChosen(1)
            }
            1 -> {
                fragment.callback.onSortChosen(2)
            }
            2 -> {
                fragment.callback.onSortChosen(3)
            }
            3 -> {
                fragment.callback.onSortChosen(4)
            }
        }
        // The sheet closes after every click, even for an index outside 0 to 3, which reports
        // nothing.
        fragment.dismiss()
    }
}
