/*
 * Shows a bottom sheet with three filter rows and reports the choice to the parent fragment
 * through ChannelListener.onFilterChosen, then dismisses itself. onCreate resolves the parent as
 * the listener, and onViewCreated gives each row a FilterClickListener with index 0, 1 or 2. A
 * global layout listener forces the sheet fully expanded.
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

/**
 * Bottom modal sheet.
 */
class FilterBottomSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreate before any row can be clicked, and read by FilterClickListener.
     */
    lateinit var callback: ChannelListener

    // @override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if there is no parent fragment or the parent does not implement
        // ChannelListener.
        callback = parentFragment as ChannelListener
    }

    // @override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter_bottom_sheet, container, false)
    }

    // @override
    override fun onDestroyView() {
        super.onDestroyView()
    }

    // @override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // configure components
        view.findViewById<LinearLayout>(R.id.filter_bottom_sheet_all).setOnClickListener(FilterClickListener(0, this))
        view.findViewById<LinearLayout>(R.id.filter_bottom_sheet_active).setOnClickListener(FilterClickListener(1, this))
        view.findViewById<LinearLayout>(R.id.filter_bottom_sheet_closed).setOnClickListener(FilterClickListener(2, this))

        // expand the sheet once it is laid out
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // fully expanded, no peek height
                val sheetDialog = (dialog as BottomSheetDialog?)
                val bottomSheet = sheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.peekHeight = 0
            }
        })
    }

    /**
     * Applies the filter for the given index.
     */
    private class FilterClickListener internal constructor(private val index: Int, private val sheet: FilterBottomSheet) : View.OnClickListener {

        // @override
        override fun onClick(view: View?) {
            // Each index is sent one higher, for example tapping the closed row (index 2) calls
            // onFilterChosen(3), the all row (index 0) sends 1, and each branch then dismisses the
            // sheet.
            when (index) {
                0 -> {
                    sheet.callback.onFilterChosen(1)
                    sheet.dismiss()
                }

                1 -> {
                    sheet.callback.onFilterChosen(2)
                    sheet.dismiss()
                }

                2 -> {
                    sheet.callback.onFilterChosen(3)
                    sheet.dismiss()
                }

                else -> throw NullPointerException()
            }
        }
    }
}
