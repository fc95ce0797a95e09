/*
 * Filters the assignee list as the user types and shows or hides that list. On each edit, the
 * adapter's filteredUsers is rebuilt from its users by a case-insensitive prefix match on each
 * name, and the adapter is told to redraw. The assignee RecyclerView is visible only while the
 * field holds text.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valnenor.android.R
import com.valnenor.android.fragment.NewActionFragment

class AssigneeSearchWatcher(private val fragment: NewActionFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val adapter = fragment.assigneesAdapter

        val query = s.toString()
        // filteredUsers is cleared first, so each keystroke rebuilds it from users and never adds
        // to an earlier result.
        adapter.filteredUsers.clear()
        if (query.isBlank()) {
            // A blank query, including one of only spaces, copies every user into the list.
            adapter.filteredUsers.addAll(adapter.users)
        }
        else {
            adapter.users.forEach {
                // Any user with a null name throws here. Example: the query "jo" matches "John"
                // and "JOANNA" but not "Mojo".
                if ((it.name ?: throw NullPointerException())
                        .toLowerCase()
                        .startsWith(query.toLowerCase()))
                    adapter.filteredUsers.add(it)
            }
        }
        adapter.notifyDataSetChanged()

        // Hide assign_to view when search field is empty
        if (s != null && s.isNotEmpty()) {
            fragment.requireView().findViewById<RecyclerView>(R.id.add_action_assignees_users).visibility = View.VISIBLE
        }
        else {
            fragment.requireView().findViewById<RecyclerView>(R.id.add_action_assignees_users).visibility = View.GONE
        }
    }

    /**
     * Only afterTextChanged reacts to edits.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
