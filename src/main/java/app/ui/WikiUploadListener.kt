/*
 * Handles the end of a wiki upload: on success it stores the trimmed editor text as the fragment's
 * saved text and runs the given action; on failure it shows an upload error.
 */
package app.ui

import android.widget.EditText
import com.valnenor.android.R
import app.callback.UploadCallback
import app.chat.ui.snack
import com.valnenor.android.fragment.EditWikiFragment

class WikiUploadListener(private val fragment: EditWikiFragment, private val action: () -> Unit): UploadCallback {
    override fun onUploadFinished(success: Boolean) {
        if (success) {
            fragment.savedText = fragment.requireView()
                .findViewById<EditText>(R.id.wiki_edit_text).text.toString().trim()
            action.invoke()
        } else {
            fragment.activity?.snack(fragment.getString(R.string.upload_error))
        }
    }
}
