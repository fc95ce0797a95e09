package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.callback.IOnChannelInteractionListener
import com.valnenor.android.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

class SortBottomSheetFragment: c.h.a.d.g.c_2() {

    lateinit var callback: IOnChannelInteractionListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = parentFragment as IOnChannelInteractionListener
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
            override fun onGlobalLayout() {
                val bottomSheetDialog = dialog as c.h.a.d.g.b?
                val bottomSheet = bottomSheetDialog!!.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)
                bottomSheetBehavior.j(BottomSheetBehavior.STATE_EXPANDED)
                bottomSheetBehavior.i(0)
            }
        })
    }
}
