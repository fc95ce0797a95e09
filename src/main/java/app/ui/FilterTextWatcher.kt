/*
 * Rebuilds the bottom sheet adapter's filtered list from its full action list each time the filter
 * text changes, then redraws the whole list.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import java.util.Locale

class FilterTextWatcher(val fragment: MoveSubtaskBottomSheetFragment) :
    TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val adapter = fragment.adapter!!
        val searchText = editable.toString().lowercase(Locale.getDefault())
        adapter.filteredActions.clear()
        // A blank query, even one made only of spaces, restores every action. Otherwise a
        // case-insensitive substring match in the default locale decides, so "des" keeps "Design".
        if (searchText.isBlank())
            adapter.filteredActions.addAll(adapter.actions)
        else {
            for (action in adapter.actions) {
                if (action.name!!.lowercase(Locale.getDefault()).contains(searchText))
                    adapter.filteredActions.add(action)
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
