/*
 * Watches the wiki edit field and reacts only once a change has been applied; the before and
 * during hooks do nothing.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import com.valnenor.android.R
import com.valnenor.android.fragment.EditWikiFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Any edit marks the page unsaved by showing the save button.
 */
class WikiEditTextWatcher(private val fragment: EditWikiFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Runs on every keystroke; requireView throws if the fragment's view no longer exists.
        fragment.requireView().findViewById<FloatingActionButton>(R.id.fragment_wiki_edit_save).show()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
