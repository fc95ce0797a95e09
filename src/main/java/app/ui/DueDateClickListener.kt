/*
 * Opens a date picker when a view is clicked. It writes the chosen date as month/day/year into the
 * fragment's due date field and stores it in the fragment's selectedDate.
 */
package app.ui

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.fragment.NewActionFragment

class DueDateClickListener(
    private val fragment: NewActionFragment,
    private val year: Int,
    private val month: Int,
    private val day: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A fragment with no context throws here, before any dialog is built.
        val context: Context = fragment.context ?: throw NullPointerException()
        val onDateSetListener =
            DatePickerDialog.OnDateSetListener { datePicker: DatePicker, year, monthOfYear, dayOfMonth ->
                val dueDate: TextView = fragment.requireView().findViewById(R.id.add_action_due_date)
                // The picker reports months counting from 0, so 1 is added for display. Example:
                // monthOfYear 0 with day 5 shows as 1/5/ and then the year.
                dueDate.text = "${monthOfYear + 1}/$dayOfMonth/$year"
                // The unshifted month is stored, unlike the displayed text.
                fragment.selectedDate.set(year, monthOfYear, dayOfMonth)
            }

        // The constructor's year, month and day set only the picker's first selection.
        val datePicker = DatePickerDialog(context, onDateSetListener, year, month, day)
        datePicker.show()
    }
}
