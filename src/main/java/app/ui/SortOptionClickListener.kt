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
                fragment.callback.onChannelCount(1)
            }
            1 -> {
                fragment.callback.onChannelCount(2)
            }
            2 -> {
                fragment.callback.onChannelCount(3)
            }
            3 -> {
                fragment.callback.onChannelCount(4)
            }
        }
        fragment.dismiss()
    }
}
