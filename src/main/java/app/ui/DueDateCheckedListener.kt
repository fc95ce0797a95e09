/*
 * Ties the due-date toggle in NewActionFragment to the visibility of its date, "at" and time
 * views, fetching each view from the fragment again on every change.
 */
package app.ui

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.fragment.NewActionFragment

class DueDateCheckedListener(val fragment: NewActionFragment) :
    CompoundButton.OnCheckedChangeListener {

    /**
     * Checked shows the three due-date views; unchecked sets them to GONE
     * so they take no space.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // requireView throws if the toggle fires after the fragment's view is gone.
        if (isChecked) fragment.requireView().findViewById<TextView>(R.id.add_action_due_date)
            .visibility = View.VISIBLE
        if (isChecked) fragment.requireView().findViewById<TextView>(R.id.add_action_due_at)
            .visibility = View.VISIBLE
        if (isChecked) fragment.requireView().findViewById<TextView>(R.id.add_action_due_time)
            .visibility = View.VISIBLE

        // The parameter is a non-null Boolean, so isChecked == false is simply the unchecked case.
        if (isChecked == false) fragment.requireView().findViewById<TextView>(R.id.add_action_due_date)
            .visibility = View.GONE
        if (isChecked == false) fragment.requireView().findViewById<TextView>(R.id.add_action_due_at)
            .visibility = View.GONE
        if (isChecked == false) fragment.requireView().findViewById<TextView>(R.id.add_action_due_time)
            .visibility = View.GONE
    }

}
