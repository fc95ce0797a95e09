/*
 * When the keyboard's send action fires, passes the current text of the activity's input field to
 * MessagesFragment.sendMessage and consumes the event.
 */
package app.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.components.SelectableEditText
import com.valnenor.android.fragment.MessagesFragment

class MessageEditorActionListener(private val fragment: MessagesFragment): TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning false for any other action leaves it to the default editor handling.
        return when (actionId) {
            EditorInfo.IME_ACTION_SEND -> {
                MessagesFragment.sendMessage(fragment, fragment.activity?.findViewById<SelectableEditText>(R.id.input_text)?.text.toString())
                true
            }
            else -> false
        }
    }

}
