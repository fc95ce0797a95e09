package app.ui.listener

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity

class DashboardSearchTouchListener(private val activity: DashboardActivity): View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                // A release within the right compound drawable's width of the field's right edge
                // (both in the field's own coordinates) counts as a tap on the clear icon.
                if (event.x >= (activity.findViewById<EditText>(R.id.search_field).width - activity.findViewById<EditText>(R.id.search_field).compoundDrawables[2].bounds.width())) {
                    activity.findViewById<EditText>(R.id.search_field).setText("")
                    // Consumes the tap; all other touches return false and reach the field.
                    return true
                }
            }

            return false
        }
}
