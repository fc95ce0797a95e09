/*
 * Handles the keyboard's done action in the new-channel email field: when there is text, it asks
 * the owner to add the email and consumes the event, while empty text or any other action returns
 * false so the default handling still runs.
 */
package app.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.valnenor.android.R

class NewChannelEmailActionListener(val owner: NewChannelFragment): TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                val editText = owner.requireView().findViewById<EditText>(R.id.fragment_new_channel_emails)
                if (editText.text.toString().isNotEmpty())  {
                    owner.addEmailFromInput()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

}
