/*
 * Sends the text "/call" through MessagesFragment.sendMessage for the held fragment on every tap.
 */
package app.ui

import android.view.View
import com.valnenor.android.fragment.MessagesFragment

class CallClickListener(val fragment: MessagesFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        MessagesFragment.sendMessage(fragment, "/call")
    }
}
