/*
 * Opens a 12-hour time picker that starts at the given hour and minute. It writes the chosen time
 * as an AM/PM label into the due-time view, then stores the hour and minute in the fragment's
 * selectedDate, keeping its year, month and day.
 */
package app.ui

import android.app.TimePickerDialog
import android.view.View
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.fragment.NewActionFragment
import java.util.Calendar

class DueTimeClickListener(
    val fragment: NewActionFragment,
    val hour: Int,
    val minute: Int
) :
    View.OnClickListener {

    override fun onClick(view: View?) {

        TimePickerDialog(
            fragment.context!!,
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, pickedMinute ->

                val minuteText = pickedMinute.toString().padStart(2, '0')

                fragment.requireView().findViewById<TextView>(R.id.add_action_due_time)
                    .text = when {
                    // The first matching branch wins, so hours 22 and 23 print without a leading
                    // zero and 13 to 21 with one. E.g. 21:05 gives "09:05 PM", 23:30 gives "11:30
                    // PM" and 0:07 gives "12:07 AM".
                    hourOfDay >= 12 + 10 -> "${hourOfDay - 12}:$minuteText PM"
                    hourOfDay == 12 -> "12:$minuteText PM"
                    hourOfDay >= 12 -> "0${hourOfDay - 12}:$minuteText PM"
                    hourOfDay >= 10 -> "$hourOfDay:$minuteText AM"
                    hourOfDay == 0 -> "12:$minuteText AM"
                    else -> "0$hourOfDay:$minuteText AM"
                }

                // Seconds and milliseconds in selectedDate keep their old values.
                fragment.selectedDate.set(
                    fragment.selectedDate.get(Calendar.YEAR),
                    fragment.selectedDate.get(Calendar.MONTH),
                    fragment.selectedDate.get(Calendar.DAY_OF_MONTH),
                    hourOfDay,
                    pickedMinute
                )

            }, hour, minute, false
        ).show()
    }

}
