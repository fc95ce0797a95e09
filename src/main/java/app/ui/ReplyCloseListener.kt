/*
 * Click listener that closes the reply preview above the message input. It hides the extra input
 * container and the reply author and content views in the fragment's activity, then clears the
 * fragment's replyTo. Each lookup is null-safe, so a missing view or a detached fragment just
 * skips that step, but replyTo is always cleared.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valnenor.android.R
import com.valnenor.android.fragment.MessagesFragment

class ReplyCloseListener(val fragment: MessagesFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.findViewById<ViewGroup?>(R.id.input_extra_container)?.setVisibility(
            View.GONE
        )
        fragment.activity?.findViewById<TextView?>(R.id.input_reply_author)?.setVisibility(View.GONE)
        fragment.activity?.findViewById<TextView?>(R.id.input_reply_content)
            ?.setVisibility(View.GONE)

        fragment.replyTo = null
    }
}
