/*
 * Bottom sheet that offers four ways to sort channels. Its parent fragment must implement
 * ChannelListener; onCreate casts parentFragment and throws if it does not. Each option row gets a
 * SortOptionClickListener with an index from 0 to 3. That listener reports the choice through
 * callback and closes the sheet. A global layout listener makes the sheet open fully expanded
 * rather than at its default partial height.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.callback.ChannelListener
import com.valnenor.android.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SortBottomSheetFragment: BottomSheetDialogFragment() {

    /**
     * Set in onCreate and read by SortOptionClickListener, so no click can reach it before it is
     * set.
     */
    lateinit var callback: ChannelListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sheet has to be shown from a child fragment manager; shown from an activity,
        // parentFragment is null and the cast fails.
        callback = parentFragment as ChannelListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sort_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireView().findViewById(R.id.sort_bottom_sheet_newest) as LinearLayout).setOnClickListener(SortOptionClickListener(0, this))
        (requireView().findViewById(R.id.sort_bottom_sheet_oldest) as LinearLayout).setOnClickListener(SortOptionClickListener(1, this))
        (requireView().findViewById(R.id.sort_bottom_sheet_active_most) as LinearLayout).setOnClickListener(SortOptionClickListener(2, this))
        (requireView().findViewById(R.id.sort_bottom_sheet_active_least) as LinearLayout).setOnClickListener(SortOptionClickListener(3, this))

        // Always open the dialog expanded
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // The listener is never removed, so the expanded state is applied again on every
            // layout pass.
            override fun onGlobalLayout() {
                val bottomSheetDialog = dialog as BottomSheetDialog?
                val bottomSheet = bottomSheetDialog!!.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                // A zero peek height leaves no partly visible collapsed position, so the sheet is
                // either fully open or gone.
                bottomSheetBehavior.peekHeight = 0
            }
        })
    }
}
